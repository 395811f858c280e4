/*
 * Transformer for dual lists whose two sides hold the same type: items pass through unchanged in
 * both directions, and every right item may move back to the left.
 */
package com.cydevia.alm.shared.widget.listbox;

import org.jetbrains.annotations.NotNull;

public class NoOpListBoxItemTransformer<E extends ListBoxItem> implements ListBoxItemTransformer<E, E> {
    @Override
    @NotNull
    public E leftToRight(@NotNull E left) {
        return left;
    }

    @Override
    @NotNull
    public E rightToLeft(@NotNull E right) {
        return right;
    }

    @Override
    public boolean canBeMovedFromRightToLeft(@NotNull E right) {
        return true;
    }
}
