/*
 * Contract for widgets holding SharedItems: setItems takes a read-only list and returns the widget
 * W for chaining, and getItems returns the held items.
 */
package com.cydevia.alm.shared.widget.item;

import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;

public interface HasSharedItems<T extends SharedItem, W extends SharedWidget> {

    @NotNull
    W setItems(@NotNull ReadOnlyStrictList<? extends T> items);

    @NotNull
    ReadOnlyStrictList<? super T> getItems();
}
