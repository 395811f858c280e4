/*
 * Edits a table layout through clear, column and sort-column additions, and save.
 */
package com.cydevia.alm.shared.api.config.internal;

import org.jetbrains.annotations.NotNull;

public interface TableConfigurationUpdater {
    void clear();
    void addColumn(@NotNull String id, int width);
    void addSortColumn(@NotNull String id, boolean asc);
    void save();
}
