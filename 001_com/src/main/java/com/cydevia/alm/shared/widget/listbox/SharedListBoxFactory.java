/*
 * Factory for list boxes and related widgets: plain and popup list boxes, up/down reorder buttons
 * bound to an existing list, and dual list boxes pairing two lists, either with a transformer
 * between two item types or with one shared type.
 */
package com.cydevia.alm.shared.widget.listbox;

import org.jetbrains.annotations.NotNull;

public interface SharedListBoxFactory {

   @NotNull
   <E extends ListBoxItem> SharedListBox<E> plain();

   @NotNull
   <E extends ListBoxItem> SharedListBox<E> forPopup();

   @NotNull
   <E extends ListBoxItem> SharedListBoxUpDownButtons<E> plainUpDownButtons(@NotNull SharedListBox<E> list);

   @NotNull<L extends ListBoxItem,R extends ListBoxItem> SharedDualListBox<L,R> dual(@NotNull final SharedListBox<L> leftList, @NotNull final SharedListBox<R> rightList, @NotNull ListBoxItemTransformer <L, R> transformer);

   @NotNull<E extends ListBoxItem> SharedDualListBox<E,E> dualSimple(@NotNull final SharedListBox<E> leftList, @NotNull final SharedListBox<E> rightList);
}
