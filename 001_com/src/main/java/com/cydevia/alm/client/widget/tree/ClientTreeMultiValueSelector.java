/*
 * Keeps the shared multi-value selector logic and exposes it as a GWT widget by taking the widget
 * from its delegate.
 */
package com.cydevia.alm.client.widget.tree;

import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.render.Renderable;
import com.cydevia.alm.shared.widget.tree.SharedTreeMultiValueSelector;

import org.jetbrains.annotations.NotNull;

public class ClientTreeMultiValueSelector<E extends Renderable> extends SharedTreeMultiValueSelector<E> implements ClientWidget {
    
    public ClientTreeMultiValueSelector(@NotNull final UiContext context) {
        super(context);
    }

    @Override
    @NotNull
    public Widget getGwtWidget() {
        // The delegate must be a ClientWidget, or this cast throws ClassCastException.
        return ((ClientWidget)getDelegate()).getGwtWidget();
    }
}
