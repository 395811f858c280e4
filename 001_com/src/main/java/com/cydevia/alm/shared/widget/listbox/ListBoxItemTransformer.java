/*
 * Converts items between the left type L and the right type R, and can veto moves from right to
 * left.
 */
package com.cydevia.alm.shared.widget.listbox;

import org.jetbrains.annotations.NotNull;

public interface ListBoxItemTransformer<L extends ListBoxItem, R extends ListBoxItem> {

    @NotNull
    R leftToRight(@NotNull L left);

    @NotNull
    L rightToLeft(@NotNull R right);

    boolean canBeMovedFromRightToLeft(@NotNull R right);
}
