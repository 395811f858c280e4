/*
 * Stores one saved query through SavedQueriesDataProvider. The type code and project id come from
 * the scope when one was given; otherwise the query is stored as the user's own.
 */
package com.cydevia.alm.server.api.config;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.config.internal.SavedQueriesConfigurationUpdater;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.portal.server.SavedQueriesDataProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SavedQueriesConfigurationUpdaterImpl implements SavedQueriesConfigurationUpdater {

    @Nullable
    private final String userId;
    private final Scope scope;

    public SavedQueriesConfigurationUpdaterImpl(@NotNull String userId) {
        this.userId = userId;
        this.scope = null;
    }

    public SavedQueriesConfigurationUpdaterImpl(@NotNull Scope scope) {
        this.scope = scope;
        this.userId = null;
    }

    @Override
    public void add(@NotNull String name, @NotNull String query, boolean isDefault) {
        String projectId = null;
        // 3 = user's own query, 2 = project query, 1 = query for a scope without a project
        int type = 3;
        if (scope != null) {
            // The cast requires ScopeImpl. The project id is passed on even when null, which marks
            // a scope without a project.
            projectId = ((ScopeImpl) scope).getOldScope().getProjectId();
            if (projectId != null) {
                type = 2;
            } else {
                type = 1;
            }
        }
        // For scope-based instances userId is null; for user-based ones projectId is null and type
        // stays 3.
        SavedQueriesDataProvider.saveQuery(type, projectId, userId, name, query, isDefault);
    }
}
