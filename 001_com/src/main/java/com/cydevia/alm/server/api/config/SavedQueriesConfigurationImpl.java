/*
 * Lists saved queries either for one user or for one scope, depending on which constructor was
 * used; the other field stays null. The full list comes from the tracker's saved queries manager,
 * given the scope's project and the user where present. A numeric scope code is then derived the
 * same way, and only queries whose scope equals it are kept. Each kept query becomes a
 * SavedQueryImpl in an immutable list.
 */
package com.cydevia.alm.server.api.config;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.config.internal.SavedQueriesConfiguration;
import com.cydevia.alm.shared.api.config.internal.SavedQuery;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.ISavedQueriesManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.platform.core.PlatformContext;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SavedQueriesConfigurationImpl implements SavedQueriesConfiguration {

    @Nullable
    private final String userId;
    private final ScopeImpl scope;

    public SavedQueriesConfigurationImpl(@NotNull String userId) {
        this.userId = userId;
        this.scope = null;
    }

    public SavedQueriesConfigurationImpl(@NotNull Scope scope) {
        // The cast requires the ScopeImpl implementation, because the project id is read later
        // through its old scope.
        this.scope = (ScopeImpl) scope;
        this.userId = null;
    }

    @Override
    @NotNull
    public ImmutableStrictList<SavedQuery> getQueries() {
        List<com.cydevia.alm.tracker.SavedQuery> savedQueries = getSavedQueries();
        StrictListImpl<SavedQuery> result = new StrictListImpl<>();

        // Example: a scope whose old scope has project id "p1" gives 2, so only project-level
        // queries survive the filter below.
        int wantedScope = getWantedScope();

        for (com.cydevia.alm.tracker.SavedQuery savedQuery: savedQueries) {
            if (wantedScope == savedQuery.scope) {
                result.add(new SavedQueryImpl(savedQuery.name, savedQuery.query, savedQuery.isDefault));
            }
        }
        return result.toImmutable();
    }

    @NotNull
    private List<com.cydevia.alm.tracker.SavedQuery> getSavedQueries() {
        ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform()
                .lookupService(ITrackerService.class);
        ISavedQueriesManager manager = trackerService.getSavedQueriesManager();

        // The project stays null for user-based instances and for scopes without a project id.
        IProject project = null;
        if (this.scope != null) {
            if (this.scope.getOldScope().getProjectId() != null) {
                project = trackerService.getProjectsService().getProject(this.scope.getOldScope()
                        .getProjectId());
            }
        }

        IUser user = null;
        // The user stays null for scope-based instances, so exactly one of project and user can be
        // set.
        if (userId != null) {
            user = trackerService.getProjectsService().getUser(userId);
        }
        // Either argument may be null here; the filter on the scope code below narrows whatever
        // the manager returns.
        List<com.cydevia.alm.tracker.SavedQuery> savedQueries = manager.getSavedQueries(project, user);
        return savedQueries;
    }

    // 2 = project scope, 1 = scope without a project, 3 = user's own queries
    private int getWantedScope() {
        if (scope != null) {
            if (this.scope.getOldScope().getProjectId() != null) {
                return 2;
            } else {
                return 1;
            }
        } else {
            return 3;
        }
    }
}
