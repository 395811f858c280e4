/*
 * Read view of a table layout: visible columns with widths, sort columns with direction, and
 * whether it may be modified.
 */
package com.cydevia.alm.shared.api.config.internal;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;

import org.jetbrains.annotations.NotNull;

public interface TableConfiguration {
    @NotNull ImmutableStrictList<VisibleColumn> getColumns();
    @NotNull ImmutableStrictList<VisibleSortedColumn> getSortedColumns();
    boolean canModify();
}
