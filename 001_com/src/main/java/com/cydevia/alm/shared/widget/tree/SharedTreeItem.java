/*
 * One node of a tree. It shows a single widget, holds child items, can be shown or hidden, and
 * reads or sets whether it is expanded.
 */
package com.cydevia.alm.shared.widget.tree;

import com.cydevia.alm.shared.widget.CanBeVisible;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;

public interface SharedTreeItem extends CanBeVisible<SharedTreeItem> {

    @NotNull
    SharedTreeItem setWidget(@NotNull SharedWidget<?> widget);

    void addItem(@NotNull SharedTreeItem newItem);

    boolean isOpened();

    void setOpened(boolean opened);
}
