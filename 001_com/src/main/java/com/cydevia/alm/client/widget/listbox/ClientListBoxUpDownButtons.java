/*
 * Exposes the shared up/down button control for one list box as a GWT widget; the list and
 * UiContext go unchanged to the shared base, and the GWT widget is read from the base's delegate,
 * which must implement ClientWidget.
 */
package com.cydevia.alm.client.widget.listbox;

import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.listbox.ListBoxItem;
import com.cydevia.alm.shared.widget.listbox.SharedListBox;
import com.cydevia.alm.shared.widget.listbox.SharedListBoxUpDownButtons;

import org.jetbrains.annotations.NotNull;

public class ClientListBoxUpDownButtons<E extends ListBoxItem> extends SharedListBoxUpDownButtons<E> implements ClientWidget {

    public ClientListBoxUpDownButtons(@NotNull UiContext context, @NotNull SharedListBox<E> list) {
        super(context, list);
    }

    @Override
    @NotNull
    public Widget getGwtWidget() {
        return ((ClientWidget<?>) getDelegate()).getGwtWidget();
    }

}
