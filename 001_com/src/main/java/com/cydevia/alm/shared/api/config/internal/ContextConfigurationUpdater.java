/*
 * Write-side counterpart of ContextConfiguration, handing out updaters for work items and
 * enumerations.
 */
package com.cydevia.alm.shared.api.config.internal;

import org.jetbrains.annotations.NotNull;

public interface ContextConfigurationUpdater {
    @NotNull WorkItemsConfigurationUpdater workitems();
    @NotNull EnumerationsConfigurationUpdater enumerations();
}
