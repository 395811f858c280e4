/*
 * Declares a tree widget that holds top-level items, can remove one item or all items, and can
 * switch scroll-on-select on or off.
 */
package com.cydevia.alm.shared.widget.tree;

import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;

public interface SharedTree extends SharedWidget<SharedTree> {
    void addItem(@NotNull SharedTreeItem newItem);
    void removeItem(@NotNull SharedTreeItem item);
    void clear();
    SharedTree setScrollOnSelectEnabled(boolean enabled);
}
