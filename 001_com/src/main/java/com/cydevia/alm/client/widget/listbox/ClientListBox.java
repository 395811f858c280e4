/*
 * Exposes the shared list box as a GWT widget, passing the mouse-over-select flag to the shared
 * base and reading the GWT widget from its delegate.
 */
package com.cydevia.alm.client.widget.listbox;

import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.listbox.ListBoxItem;
import com.cydevia.alm.shared.widget.listbox.SharedListBox;

import org.jetbrains.annotations.NotNull;

public class ClientListBox<E extends ListBoxItem> extends SharedListBox<E> implements ClientWidget {

    public ClientListBox(@NotNull UiContext context, boolean mouseOverSelect) {
        super(context, mouseOverSelect);
    }

    @Override
    @NotNull
    public Widget getGwtWidget() {
        // Throws ClassCastException if the delegate is not a ClientWidget.
        return ((ClientWidget<?>) getDelegate()).getGwtWidget();
    }
}
