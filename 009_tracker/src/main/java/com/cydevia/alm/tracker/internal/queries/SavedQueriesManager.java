/*
 * Stores and lists saved queries in three repository configurations: a global one at the default
 * root project group, one per project, and one per user. Reads combine the global, project and
 * user lists in that order. Writes load the list of the chosen scope for update, change, add or
 * remove an entry by name, and save the whole list back. Scope numbers 1, 2 and 3 select global,
 * project and user. For scopes 2 and 3 the project or user argument must be non-null, because it
 * is dereferenced.
 */
package com.cydevia.alm.tracker.internal.queries;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ISavedQueriesManager;
import com.cydevia.alm.tracker.SavedQuery;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.repository.config.IConfig;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class SavedQueriesManager implements ISavedQueriesManager {

    private static final String CONFIG_ID = "com.cydevia.alm.tracker.queries";
    private static final String USER_CONFIG_ID = "com.cydevia.alm.tracker.user_queries";
    /**
     * Both services are looked up once, when the manager is constructed, so the platform must
     * already be running then.
     */
    private IRepositoryConfigService configService = (IRepositoryConfigService) PlatformContext
            .getPlatform().lookupService(IRepositoryConfigService.class);
    private IProjectService projectService = (IProjectService) PlatformContext
            .getPlatform().lookupService(IProjectService.class);

    @Override
    public List getSavedQueries(IProject project, IUser user) {
        List result = new ArrayList();

        IConfig globalConfig = configService.getReadConfiguration(CONFIG_ID,
                getRepoContextId());

        // A missing configuration, or one without data, contributes nothing. Queries with equal
        // names from different scopes all appear.
        if (globalConfig != null && globalConfig.getData() != null) {
            result.addAll((Collection) globalConfig.getData());
        }
        if (project != null) {
            IConfig projectConfig = configService.getReadConfiguration(
                    CONFIG_ID, project.getContextId());

            if (projectConfig != null && projectConfig.getData() != null) {
                result.addAll((Collection) projectConfig.getData());
            }
        }
        if (user != null) {
            IConfig userConfig = configService.getReadUserConfiguration(
                    USER_CONFIG_ID, user.getLoginName());

            if (userConfig != null && userConfig.getData() != null) {
                result.addAll((Collection) userConfig.getData());
            }
        }

        return result;
    }

    // scopes: 1 = global, 2 = project, 3 = user

    @Override
    public void saveGlobalQuery(String name, String query) {
        saveQuery(1, null, null, name, query);
    }

    @Override
    public void saveProjectQuery(IProject project, String name, String query) {
        saveQuery(2, project, null, name, query);
    }

    @Override
    public void saveUserQuery(IUser user, String name, String query) {
        saveQuery(3, null, user, name, query);
    }

    @Override
    public void saveUserDefaultQuery(@NotNull IUser user,
            @NotNull String scope, @NotNull String query) {
        // The scope argument becomes the stored query's name, and the entry is flagged as default.
        saveQuery(3, null, user, scope, query, true);
    }

    private IContextId getRepoContextId() {
        // The global configuration lives at the project group found at the root path of the
        // default location.
        return projectService.getProjectGroupAtLocation(
                Location.getLocation("default", "/", null)).getContextId(); //$NON-NLS-1$//$NON-NLS-2$
    }

    public void saveQuery(int scope, IProject project, IUser user,
            String name, String query, boolean isDefault) {

        // The context is computed for every scope, so the default project group is looked up even
        // for user saves, which don't use it.
        IContextId context = scope == 2 ? project
                .getContextId() : getRepoContextId();

        List configuration;

        if (scope == 3) {
            configuration = (List) configService.getUserConfigurationForUpdate(
                    USER_CONFIG_ID, user.getId());
        } else {
            configuration = (List) configService.getConfigurationForUpdate(
                    CONFIG_ID, context);
        }
        SavedQuery foundQuery = null;
        if (configuration != null) {

            Iterator iter = configuration.iterator();

            while (iter.hasNext()) {
                SavedQuery savedQuery = (SavedQuery) iter.next();

                // Names match exactly, and only the first match is updated in place, keeping its
                // original scope.
                if (name.equals(savedQuery.name)) {
                    foundQuery = savedQuery;
                    break;
                }
            }
        } else {
            // With no stored list, a new list holds just the added query.
            configuration = new ArrayList();
        }
        if (foundQuery != null) {
            foundQuery.query = query;
            foundQuery.isDefault = isDefault;
        } else {
            configuration.add(new SavedQuery(scope, name, query, isDefault));
        }
        if (scope == 3) {
            configService.saveUserConfiguration(USER_CONFIG_ID, user.getId(),
                    configuration);
        } else {
            configService
                    .saveConfiguration(CONFIG_ID, context, configuration);
        }

    }

    @Override
    public void saveQuery(int scope, IProject project, IUser user,
            String name, String query) {
        saveQuery(scope, project, user, name, query, false);
    }

    @Override
    public void removeSavedQuery(int scope, IProject project, IUser user,
            String name) {
        IContextId context = scope == 2 ? project
                .getContextId() : getRepoContextId();

        List configuration;
        if (scope == 3) {
            configuration = (List) configService.getUserConfigurationForUpdate(
                    USER_CONFIG_ID, user.getId());
        } else {
            configuration = (List) configService.getConfigurationForUpdate(
                    CONFIG_ID, context);
        }
        if (configuration != null) {

            Iterator iter = configuration.iterator();

            while (iter.hasNext()) {
                SavedQuery element = (SavedQuery) iter.next();

                if (name.equals(element.name)) {
                    // Breaking right after the removal keeps the iterator from advancing over the
                    // modified list, which would throw ConcurrentModificationException.
                    configuration.remove(element);
                    break;
                }
            }
        }
        // The list is saved back whether or not a query with that name was found.
        if (scope == 3) {
            configService.saveUserConfiguration(USER_CONFIG_ID, user.getId(),
                    configuration);
        } else {
            configService
                    .saveConfiguration(CONFIG_ID, context, configuration);
        }
    }

}
