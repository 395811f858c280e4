/*
 * Per-user configuration entry point, exposing work item settings.
 */
package com.cydevia.alm.shared.api.config.internal;

import org.jetbrains.annotations.NotNull;

public interface UserConfiguration {
    @NotNull WorkItemsUserConfiguration workitems();
}
