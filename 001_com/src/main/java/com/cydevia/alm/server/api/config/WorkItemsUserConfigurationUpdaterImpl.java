/*
 * Entry point for changing one user's work-items configuration. It gives an updater for the user's
 * table configurations in a scope passed per call, and one for the user's saved queries. Both keep
 * the user id fixed at construction.
 */
package com.cydevia.alm.server.api.config;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.config.internal.SavedQueriesConfigurationUpdater;
import com.cydevia.alm.shared.api.config.internal.TableConfigurationsUpdater;
import com.cydevia.alm.shared.api.config.internal.WorkItemsUserConfigurationUpdater;

import org.jetbrains.annotations.NotNull;

public class WorkItemsUserConfigurationUpdaterImpl implements WorkItemsUserConfigurationUpdater {
	@NotNull
	private final String userId;

	public WorkItemsUserConfigurationUpdaterImpl(@NotNull String userId) {
		this.userId = userId;
	}

	@NotNull
	@Override
	public TableConfigurationsUpdater tableConfigurations(@NotNull Scope scope) {
		return new TableConfigurationsUpdaterImpl(userId, scope);
	}

	@NotNull
	@Override
	public SavedQueriesConfigurationUpdater savedQueries() {
		return new SavedQueriesConfigurationUpdaterImpl(userId);
	}
}
