/*
 * Holds one visible column's sort direction, sort position and read-only flag on top of the base
 * column data. A new item starts with direction NONE and no order. The setters only store values
 * and return the item for chaining; they do no checks and notify nobody, leaving change events to
 * VisibleColumnListBoxItem.
 */
package com.cydevia.alm.shared.tracker.columns;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Used for setting properties to the visible column.
 */
public class VisibleColumnItem extends ColumnItem<VisibleColumnItem> {

    private SortDirectionCombo.SortDirectionItem.SortDirection sortDirection;

    /**
     * null means the column has no sort position. When it is non-null, SortOrderCombo caps its
     * numbers at the sorted count instead of one past it.
     */
    @Nullable
    private Integer sortOrder;

    private boolean readOnly;

    public VisibleColumnItem(@NotNull String id, @NotNull String label) {
        super(id, label);
        setupDefaultItemValues();
    }

    public VisibleColumnItem setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        return this;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    private void setupDefaultItemValues() {
        this.sortDirection = SortDirectionCombo.SortDirectionItem.SortDirection.NONE;
        this.sortOrder = null;
    }

    @NotNull
    public VisibleColumnItem setSortDirection(@NotNull SortDirectionCombo.SortDirectionItem.SortDirection sortDirection) {
        this.sortDirection = sortDirection;
        return this;
    }

    @NotNull
    public VisibleColumnItem setSortOrder(@Nullable Integer sortOrder) {
        this.sortOrder = sortOrder;
        return this;
    }

    @NotNull
    public SortDirectionCombo.SortDirectionItem.SortDirection getSortDirection() {
        return sortDirection;
    }

    @Nullable
    public Integer getSortOrder() {
        return sortOrder;
    }
}
