/*
 * Exposes a SharedMultiValueSelector as a GWT widget by returning the GWT widget of its delegate.
 */
package com.cydevia.alm.client.widget.button;

import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.button.SharedMultiValueSelector;
import com.cydevia.alm.shared.widget.item.SharedItem;

import org.jetbrains.annotations.NotNull;

public class ClientMultiValueSelector<E extends SharedItem> extends SharedMultiValueSelector<E> implements ClientWidget {
    public ClientMultiValueSelector(@NotNull UiContext context) {
        super(context);
    }

    @Override
    @NotNull
    public Widget getGwtWidget() {
        // The delegate must be a ClientWidget, otherwise the cast throws ClassCastException.
        return ((ClientWidget)getDelegate()).getGwtWidget();
    }
}
