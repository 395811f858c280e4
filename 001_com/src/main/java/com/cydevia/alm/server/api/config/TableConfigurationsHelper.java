/*
 * Static helpers for the per-user table configuration data held by the repository configuration
 * service under CONFIG_ID. They load and save the whole data object, turn a scope into a context
 * string, and find a context entry and then a named configuration by string equality. Loading and
 * configuration lookup replace null lists with empty ones, so callers can iterate over them and
 * add to them afterwards.
 */
package com.cydevia.alm.server.api.config;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.util.ScopeUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.web.internal.server.TableConfigurationsDataHandler.TableConfigurationsData;
import com.cydevia.alm.tracker.web.internal.server.TableConfigurationsDataHandler.TableConfigurationsData.Configuration;
import com.cydevia.alm.tracker.web.internal.server.TableConfigurationsDataHandler.TableConfigurationsData.ContextConfiguration;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.repository.config.IConfig;
import com.cydevia.platform.repository.config.IRepositoryConfigService;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TableConfigurationsHelper {

    public final static String CONFIG_ID = "com.cydevia.tracker.tableConfigurations";
    public final static String ID_PREFIX_PROJECT = "project/";

    /**
     * Looked up once when the class is initialized and shared by all calls.
     */
    private static IRepositoryConfigService configService = (IRepositoryConfigService) (PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class));

    private TableConfigurationsHelper() {
        // Blocks instantiation, including through reflection.
        throw new AssertionError();
    }

    public static @NotNull String getFormattedContexFromScope(@NotNull Scope scope) {
        return ScopeUtils.getProjectOrGroupScopeInString(scope);
    }

    public static @Nullable Configuration findConfiguration(@NotNull String configName, @NotNull ContextConfiguration contextConfiguration) {
        // A null list has no match, so it is set to an empty list before returning null. The
        // passed context entry is changed as a side effect.
        if (contextConfiguration.configurations == null) {
            contextConfiguration.configurations = new ArrayList<>(); //ensure not null
            return null;
        } else {
            for (Configuration configuration : contextConfiguration.configurations) {
                // The first configuration with an equal name is returned; later duplicates are
                // never reached.
                if (StringUtils.areEqual(configuration.name, configName)) {
                    return configuration;
                }
            }
            return null;
        }
    }

    public static @Nullable ContextConfiguration findContextConfiguration(@NotNull String context, @NotNull TableConfigurationsData tableConfigurations) {
        // The first context with an equal string wins. The loop expects contextConfigurations to
        // be non-null, which loading from stored data ensures.
        for (ContextConfiguration contextConfiguration : tableConfigurations.contextConfigurations) {
            if (StringUtils.areEqual(context, contextConfiguration.context)) {
                return contextConfiguration;
            }
        }
        return null;
    }

    public static @NotNull TableConfigurationsData loadTableConfigurations(@NotNull String userId) {
        IConfig config = configService.getReadUserConfiguration(CONFIG_ID, userId);
        TableConfigurationsData tableConfigurations = (TableConfigurationsData) config.getData();
        // Missing stored data is replaced by a new, empty data object instead of returning null.
        if (tableConfigurations == null) {
            tableConfigurations = new TableConfigurationsData();
        } else if (tableConfigurations.contextConfigurations == null) {
            tableConfigurations.contextConfigurations = new ArrayList<>(); //ensure not null
        }
        return tableConfigurations;
    }

    public static void save(@NotNull String userId, @NotNull TableConfigurationsData tableConfigurations) {
        // Writes the whole object for the user, replacing what was stored under CONFIG_ID.
        configService.saveUserConfiguration(CONFIG_ID, userId, tableConfigurations);
    }
}
