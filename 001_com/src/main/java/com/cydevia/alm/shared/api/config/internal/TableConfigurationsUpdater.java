/*
 * Gets an updater for one named table configuration, or reorders configurations to a name list,
 * deleting those absent.
 */
package com.cydevia.alm.shared.api.config.internal;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;

import org.jetbrains.annotations.NotNull;

public interface TableConfigurationsUpdater {
    @NotNull TableConfigurationUpdater tableConfiguration(@NotNull String name);
    void reorderByListAndDeleteConfigsNotInList(@NotNull ImmutableStrictList<String> names);
}
