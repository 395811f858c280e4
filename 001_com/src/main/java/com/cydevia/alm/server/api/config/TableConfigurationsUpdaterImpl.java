/*
 * Reorders and prunes one user's saved table configurations for the context derived from a scope,
 * and hands out updaters for single named configurations. The reorder loads the user's whole
 * configuration data, finds the entry for the scope's context, and rebuilds its list from the
 * given names. It then writes the whole data back for the same user. The user id and scope are
 * fixed when the object is built and passed on to every per-configuration updater.
 */
package com.cydevia.alm.server.api.config;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.config.internal.TableConfigurationUpdater;
import com.cydevia.alm.shared.api.config.internal.TableConfigurationsUpdater;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.web.internal.server.TableConfigurationsDataHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TableConfigurationsUpdaterImpl implements TableConfigurationsUpdater {
	private final Scope scope;
	private final String userId;

	public TableConfigurationsUpdaterImpl(@Nullable String userId, @Nullable Scope scope) {
		this.userId = userId;
		this.scope = scope;
	}

	@Override
	@NotNull
	public TableConfigurationUpdater tableConfiguration(@NotNull String configName) {
		return new TableConfigurationUpdaterImpl(userId, scope, configName);
	}

	@Override
	public void reorderByListAndDeleteConfigsNotInList (@NotNull  ImmutableStrictList<String> configOrder) {
		final String context = TableConfigurationsHelper.getFormattedContexFromScope(scope);
		final TableConfigurationsDataHandler.TableConfigurationsData tableConfigurations = TableConfigurationsHelper.loadTableConfigurations(userId);
		final TableConfigurationsDataHandler.TableConfigurationsData.ContextConfiguration contextConfig = TableConfigurationsHelper.findContextConfiguration(context, tableConfigurations);

		// The new list holds only the names in configOrder, in that order, so any stored
		// configuration left out of it is dropped when the list replaces the old one.
		final StrictListImpl<TableConfigurationsDataHandler.TableConfigurationsData.Configuration> newConfigOrder = new StrictListImpl<>();
		if (contextConfig != null) {
			// Every name is resolved before anything is changed. An unknown name throws before the
			// list is replaced or saved, so a failed call leaves the stored data as it was. A name
			// listed twice is looked up and added twice.
			for (String config: configOrder) {
				final TableConfigurationsDataHandler.TableConfigurationsData.Configuration tableConfig = TableConfigurationsHelper.findConfiguration(config, contextConfig);
				if (tableConfig == null) {
					throw new IllegalArgumentException("configuration name \"" + config + "\" does not exist.");
				} else {
					newConfigOrder.add(tableConfig);
				}
			}
			// The context entry is changed in place inside the loaded data, which is why saving
			// that whole data object below persists the new order.
			contextConfig.configurations = newConfigOrder.toArrayList();
			TableConfigurationsHelper.save(userId, tableConfigurations);
		} else {
			throw new IllegalArgumentException("Context configuration \"" + context + "\" does not exist.");
		}
	}
}
