/*
 * Extends the basic selector with ways to customise its dialog: extra styling and widgets around
 * the two lists, adding items to the selected list from code, a default selection, and a listener
 * on the highlighted entry of the selected list.
 */
package com.cydevia.alm.shared.widget.multi;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.listbox.FilterableListBoxItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface MultiValueSelectorExtended<E extends FilterableListBoxItem> extends MultiValueSelector<E> {

    void addContentStyleName(@NotNull String style);

    void setLeftBottomWidget(@Nullable SharedWidget widget);

    void addRightWidget(@NotNull SharedWidget widget);

    void addSelectedItem(@NotNull E item);

    @NotNull
    MultiValueSelector<E> setDefault(@NotNull ImmutableStrictList<E> defaultItems);

    void addSelectionListenerForSelectedList(@NotNull Runnable callback);

    /**
     * Returns only the entry highlighted in the selected list, not the whole selection, and may be
     * null.
     */
    @Nullable
    E getSelectedItemInListOfSelected();

}
