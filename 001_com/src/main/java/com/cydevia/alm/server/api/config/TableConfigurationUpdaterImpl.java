/*
 * Edits one named table configuration for a user in a scope. The context entry and the
 * configuration are created inside the loaded data when they are absent. All changes go to that
 * in-memory data, and only save writes the user's whole data set back. The constructor must run
 * its steps in order: validate the name, compute the context, load the data, then prepare the
 * edited configuration, which needs the three before it.
 */
package com.cydevia.alm.server.api.config;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.config.internal.TableConfigurationUpdater;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.web.internal.server.TableConfigurationsDataHandler.TableConfigurationsData;
import com.cydevia.alm.tracker.web.internal.server.TableConfigurationsDataHandler.TableConfigurationsData.Configuration;
import com.cydevia.alm.tracker.web.internal.server.TableConfigurationsDataHandler.TableConfigurationsData.ContextConfiguration;

import org.jetbrains.annotations.NotNull;

public class TableConfigurationUpdaterImpl implements TableConfigurationUpdater {

    private String userId;
    private String configName;
    /**
     * Points into tableConfigurations, so edits made through it are part of what save writes.
     */
    private TableConfigurationsData.Configuration editedConfiguration;
    private ContextConfiguration editedContextConfiguration;
    private @NotNull
    TableConfigurationsData tableConfigurations;
    private String context;

    public TableConfigurationUpdaterImpl(@NotNull String userId, @NotNull Scope scope,  @NotNull String configName) {
        this.userId = userId;
        // A blank name is rejected before any data is loaded.
        setupConfigName(configName);
        context = TableConfigurationsHelper.getFormattedContexFromScope(scope);
        tableConfigurations = TableConfigurationsHelper.loadTableConfigurations(userId);
        // Relies on context, configName and tableConfigurations already being set.
        prepareConfigurationForEditting();
    }

    private void prepareConfigurationForEditting() {
        editedContextConfiguration = TableConfigurationsHelper.findContextConfiguration(context, tableConfigurations);
        if (editedContextConfiguration == null) {
            // A new context cannot hold the configuration yet, so it is created directly without a
            // lookup.
            editedContextConfiguration = createContextConfigInTableConfigs(context);
            editedConfiguration = createConfigInContextConfig(configName, editedContextConfiguration);
        } else {
            // When the context's list is null, findConfiguration replaces it with an empty list,
            // so adding a new configuration next has a list to add to.
            editedConfiguration = TableConfigurationsHelper.findConfiguration(configName, editedContextConfiguration);
            if (editedConfiguration == null) {
                editedConfiguration = createConfigInContextConfig(configName, editedContextConfiguration);
            }
        }
    }

    private ContextConfiguration createContextConfigInTableConfigs(@NotNull String context) {
        ContextConfiguration contextConfig = new ContextConfiguration();
        contextConfig.context = context;
        tableConfigurations.contextConfigurations.add(contextConfig);
        return contextConfig;
    }

    private Configuration createConfigInContextConfig(@NotNull String configName, @NotNull ContextConfiguration contextConfiguration) {
        Configuration configuration = new Configuration();
        configuration.name = configName;
        contextConfiguration.configurations.add(configuration);
        return configuration;
    }

    private void setupConfigName(String configName) {
        // Throws IllegalArgumentException for a name that is empty once trimmed.
        if (StringUtils.isEmptyTrimmed(configName)) {
            throw new IllegalArgumentException("Name of configuration cannot be empty.");
        }
        this.configName = configName;
    }

    @Override
    public void clear() {
        // Empties the column settings but keeps the name, so the entry stays findable by name.
        editedConfiguration.clearAllColumnsExceptConfigName();
    }

    @Override
    public void addColumn(@NotNull String id, int width) {
        editedConfiguration.addColumn(TableConfigurationsData.newColumnInstance(id, width));
    }

    @Override
    public void addSortColumn(@NotNull String id, boolean ascending) {
        // The API takes ascending while the stored flag is descending, so it is negated: ascending
        // true is stored as descending false.
        editedConfiguration.addSortColumn(TableConfigurationsData.newSortColumnInstance(id, !ascending));
    }

    @Override
    public void save() {
        // Nothing is persisted before this call. The whole data object is written, including other
        // contexts and configurations of the same user.
        TableConfigurationsHelper.save(userId, tableConfigurations);
    }
}
