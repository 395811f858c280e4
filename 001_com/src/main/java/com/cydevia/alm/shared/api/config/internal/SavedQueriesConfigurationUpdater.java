/*
 * Adds a query by name and query text, with a boolean saved flag.
 */
package com.cydevia.alm.shared.api.config.internal;

import org.jetbrains.annotations.NotNull;

public interface SavedQueriesConfigurationUpdater {
    void add(@NotNull String name, @NotNull String query, boolean saved);
}
