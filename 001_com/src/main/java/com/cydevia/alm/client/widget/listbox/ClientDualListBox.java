/*
 * Exposes the shared dual list box as a GWT widget; all list and transfer behaviour stays in the
 * shared base, which receives both lists and the item transformer unchanged.
 */
package com.cydevia.alm.client.widget.listbox;

import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.listbox.ListBoxItem;
import com.cydevia.alm.shared.widget.listbox.ListBoxItemTransformer;
import com.cydevia.alm.shared.widget.listbox.SharedDualListBox;
import com.cydevia.alm.shared.widget.listbox.SharedListBox;

import org.jetbrains.annotations.NotNull;

public class ClientDualListBox<L extends ListBoxItem, R extends ListBoxItem> extends SharedDualListBox<L, R> implements ClientWidget {

    public ClientDualListBox(@NotNull UiContext context, @NotNull SharedListBox<L> left, @NotNull SharedListBox<R> right,
            @NotNull ListBoxItemTransformer<L, R> transformer) {
        super(context, left, right, transformer);
    }

    @Override
    @NotNull
    public Widget getGwtWidget() {
        // The delegate comes from the shared base; this cast throws ClassCastException if that
        // delegate does not implement ClientWidget.
        return ((ClientWidget)getDelegate()).getGwtWidget();
    }

}
