/*
 * Write-side counterpart of UserConfiguration, handing out the work item updater.
 */
package com.cydevia.alm.shared.api.config.internal;

import org.jetbrains.annotations.NotNull;

public interface UserConfigurationUpdater {
    @NotNull WorkItemsUserConfigurationUpdater workitems();
}
