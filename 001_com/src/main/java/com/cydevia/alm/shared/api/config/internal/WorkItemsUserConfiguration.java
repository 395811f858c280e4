/*
 * Per-user work item settings: saved queries, and table configurations looked up within a given
 * Scope.
 */
package com.cydevia.alm.shared.api.config.internal;

import com.cydevia.alm.shared.api.Scope;

import org.jetbrains.annotations.NotNull;

public interface WorkItemsUserConfiguration {
    @NotNull SavedQueriesConfiguration savedQueries();
    @NotNull TableConfigurations tableConfigurations(@NotNull Scope scope);
}
