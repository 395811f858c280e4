package com.cydevia.alm.client.widget.input;

import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.item.SharedItem;

import org.jetbrains.annotations.NotNull;

/**
 * Client form of the combo box; the shared combo builds it from client widgets.
 */
public class ClientCombo<T extends SharedItem> extends SharedCombo<T> implements ClientWidget {

    public ClientCombo(@NotNull UiContext context) {
        super(context);
    }

    @NotNull
    @Override
    public Widget getGwtWidget() {
        // The GWT widget is the shared delegate's. The delegate must be a ClientWidget, or this
        // cast fails.
        return ((ClientWidget) getDelegate()).getGwtWidget();
    }
}
