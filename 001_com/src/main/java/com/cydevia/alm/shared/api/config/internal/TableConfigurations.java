/*
 * Lists stored table configurations as ContextConfigurationEntry values and fetches one table
 * configuration by its name.
 */
package com.cydevia.alm.shared.api.config.internal;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;

import org.jetbrains.annotations.NotNull;

public interface TableConfigurations {
    @NotNull ImmutableStrictList<ContextConfigurationEntry> getConfigurationsNames();

    @NotNull TableConfiguration getTableConfiguration(@NotNull String name);
}
