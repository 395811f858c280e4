/*
 * Read-only work-items configuration for one user. It gives that user's saved queries and, for any
 * scope passed in, the user's table configurations in that scope, which are built fresh on each
 * call.
 */
package com.cydevia.alm.server.api.config;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.config.internal.SavedQueriesConfiguration;
import com.cydevia.alm.shared.api.config.internal.TableConfigurations;
import com.cydevia.alm.shared.api.config.internal.WorkItemsUserConfiguration;

import org.jetbrains.annotations.NotNull;

public class WorkItemsUserConfigurationImpl implements WorkItemsUserConfiguration {
	@NotNull
	private final String userId;

	public WorkItemsUserConfigurationImpl(@NotNull String userId) {
		this.userId = userId;
	}

	@Override
	@NotNull
	public SavedQueriesConfiguration savedQueries() {
		return new SavedQueriesConfigurationImpl(userId);
	}

	@Override
	@NotNull
	public TableConfigurations tableConfigurations(@NotNull Scope scope) {
		return new TableConfigurationsImpl(userId, scope);
	}
}
