/*
 * Entry point for changing work-items configuration within one scope. It hands out updaters for
 * saved queries and for the scope's table configuration, and each one is bound to the scope given
 * at construction.
 */
package com.cydevia.alm.server.api.config;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.config.internal.SavedQueriesConfigurationUpdater;
import com.cydevia.alm.shared.api.config.internal.TableConfigurationUpdater;
import com.cydevia.alm.shared.api.config.internal.WorkItemsConfigurationUpdater;

import org.jetbrains.annotations.NotNull;

public class WorkItemsConfigurationUpdaterImpl implements WorkItemsConfigurationUpdater {
	@NotNull
	private final Scope scope;

	public WorkItemsConfigurationUpdaterImpl(@NotNull Scope scope) {
		this.scope = scope;
	}

	@Override
	@NotNull
	public SavedQueriesConfigurationUpdater savedQueries() {
		return new SavedQueriesConfigurationUpdaterImpl(scope);
	}

	@Override
	@NotNull
	public TableConfigurationUpdater tableConfiguration() {
		return new ContextTableConfigurationUpdater(scope);
	}
}
