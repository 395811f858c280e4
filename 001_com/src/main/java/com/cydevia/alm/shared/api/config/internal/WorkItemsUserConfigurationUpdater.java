/*
 * Write-side counterpart of WorkItemsUserConfiguration; table configuration edits are also tied to
 * a given Scope.
 */
package com.cydevia.alm.shared.api.config.internal;

import com.cydevia.alm.shared.api.Scope;

import org.jetbrains.annotations.NotNull;

public interface WorkItemsUserConfigurationUpdater {
    @NotNull TableConfigurationsUpdater tableConfigurations(@NotNull Scope scope);
    @NotNull SavedQueriesConfigurationUpdater savedQueries();
}
