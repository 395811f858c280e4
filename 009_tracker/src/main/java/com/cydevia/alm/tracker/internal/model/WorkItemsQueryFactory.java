/*
 * Creates work item queries in three scopes: global, a project, or a document. Each query is an
 * inner object that keeps the filter and scope and uses the factory's query helper. getQuery joins
 * a scope clause to the filter with andQuery. A document scope uses the module's own work items
 * query. A project scope uses "project.id:<id>" unless the filter is standalone. The global scope
 * adds no clause.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.spi.model.IInternalModule;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.persistence.IQueryHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemsQueryFactory {
    @NotNull
    private IQueryHelper queryHelper;

    public WorkItemsQueryFactory(@NotNull IQueryHelper queryHelper) {
        this.queryHelper = queryHelper;
    }

    @NotNull
    public IWorkItemsQuery globalQuery(@NotNull String filter) {
        return this.new WorkItemQuery(filter);
    }

    @NotNull
    public IWorkItemsQuery projectQuery(@NotNull String filter, @NotNull String projectId) {
        // Defaults standaloneFilter to false, so the project clause is applied.
        return projectQuery(filter, projectId, false);
    }

    @NotNull
    public IWorkItemsQuery projectQuery(@NotNull String filter, @NotNull String projectId, boolean standaloneFilter) {
        return this.new WorkItemQuery(filter, projectId, standaloneFilter);
    }

    @NotNull
    public IWorkItemsQuery documentQuery(@NotNull String filter, @NotNull IModule document) {
        return this.new WorkItemQuery(filter, document);
    }

    /**
     * A non-static inner class, so getQuery can reach the factory's queryHelper; each constructor
     * sets only the scope fields it receives.
     */
    private class WorkItemQuery implements IWorkItemsQuery {
        @NotNull
        private String filter;
        @Nullable
        private String projectId;
        @Nullable
        private IModule document;
        private boolean standaloneFilter;

        public WorkItemQuery(@NotNull String filter) {
            this.filter = filter;
        }

        public WorkItemQuery(@NotNull String filter, @NotNull String projectId, boolean standaloneFilter) {
            this.filter = filter;
            this.projectId = projectId;
            this.standaloneFilter = standaloneFilter;
        }

        public WorkItemQuery(@NotNull String filter, @NotNull IModule document) {
            this.filter = filter;
            this.document = document;
        }

        @Override
        @Nullable
        public String getProjectId() {
            return projectId;
        }

        @Override
        @Nullable
        public IModule getDocument() {
            return document;
        }

        @Override
        @NotNull
        public String getFilter() {
            return filter;
        }

        @Override
        @NotNull
        public String getQuery() {
            // Project "p" with filter "type:task" gives andQuery("project.id:p", "type:task"); a
            // global query passes a null scope part.
            return queryHelper.andQuery(createScopeQueryPart(), filter);
        }

        @Nullable
        private String createScopeQueryPart() {
            // A document scope takes precedence over a project id, and it runs
            // TestRun.checkTestRunDocument before casting the module to IInternalModule to read
            // its work items query.
            if (document != null) {
                TestRun.checkTestRunDocument(document, false);
                return ((IInternalModule) ObjectUtils.notNull(document)).getWorkItemsQuery();
            } else if (projectId != null && !standaloneFilter) {
                return "project.id:" + projectId;//$NON-NLS-1$
            } else {
                return null;
            }
        }
    }
}
