/*
 * Write-side counterpart of WorkItemsConfiguration for table layout and saved queries.
 */
package com.cydevia.alm.shared.api.config.internal;

import org.jetbrains.annotations.NotNull;

public interface WorkItemsConfigurationUpdater {
    @NotNull TableConfigurationUpdater tableConfiguration();
    @NotNull SavedQueriesConfigurationUpdater savedQueries();
}
