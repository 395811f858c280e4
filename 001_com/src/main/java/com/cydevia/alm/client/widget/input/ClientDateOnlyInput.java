package com.cydevia.alm.client.widget.input;

import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.input.SharedDateOnlyInput;

import org.jetbrains.annotations.NotNull;

/**
 * Client form of the date input; the shared input builds it from client widgets.
 */
public class ClientDateOnlyInput extends SharedDateOnlyInput implements ClientWidget {

    public ClientDateOnlyInput(@NotNull UiContext context) {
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
