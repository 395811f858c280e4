/*
 * Server-side code that decides whether a module compare would involve more work items than the
 * configured soft limit. It has two modes: one document compared at two baselines (scope plus two
 * revisions), or two documents compared in their current state (request data). initialize() reads
 * the limit and picks the mode by which field is set, checking requestData first. In both modes
 * the counts of the two sides are added and tested against the limit, and the second query is
 * skipped once the first side alone is over. Callers read the outcome through isExceedsLimit() and
 * getLimit(), which return false and 0 until initialize() has run.
 */
package com.cydevia.portal.js.editors.richtext.modulehome;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.ModuleUtils;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.web.internal.server.ModulesDataProvider;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeCompareModuleRequestData;
import com.cydevia.core.config.Configuration;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.location.Location;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModulesCompareWorkItemsData implements CanBeInitializedOnServer {
    @Nullable
    private JSModuleHomeCompareModuleRequestData requestData;
    @Nullable
    private IScope scope;
    @Nullable
    private String revision1;
    @Nullable
    private String revision2;

    private boolean exceedsLimit;
    private int limit;

    /**
     * Every field stays null here, so initialize() sets only limit and exceedsLimit stays false.
     */
    private ModulesCompareWorkItemsData() {
    }

    public ModulesCompareWorkItemsData(@NotNull IScope scope, @NotNull String revision1,
                                      @NotNull String revision2) {
        this.scope = scope;
        this.revision1 = revision1;
        this.revision2 = revision2;
    }

    public ModulesCompareWorkItemsData(@NotNull JSModuleHomeCompareModuleRequestData requestData) {
        this.requestData = requestData;
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {

        // The limit is read before either count because both helpers compare against it.
        limit = Configuration.getInstance().ui().getWorkItemsSoftLimitForCompare();

        if (requestData != null) {
            exceedsLimit = isDocumentsCompareWorkItemsCountMoreThenLimit(transaction);
        } else if (scope != null) {
            exceedsLimit = isRevisionsCompareWorkItemsCountMoreThenLimit(transaction);
        }
    }

    @GwtIncompatible
    private boolean isRevisionsCompareWorkItemsCountMoreThenLimit(
            @NotNull InternalReadOnlyTransaction transaction) {
        IModule module = ModulesDataProvider.getModule(scope);
        ILocalId id = module.getLocalId();
        String projectId = module.getProjectId();
        // This counts the work items in the document as of baseline revision1.
        int workItemsCount = transaction.workItems().search().baseline(revision1)
                .query(getWorkItemsInDocumentQuery(id, projectId)).size();

        // The comparison is strict, so a count equal to the limit does not exceed it.
        if (workItemsCount > limit) {
            return true;
        }

        // The two sides are added together. For example, with a limit of 500, 300 items at
        // revision1 and 250 at revision2 give 550, which returns true even though each side alone
        // is under the limit.
        workItemsCount += transaction.workItems().search().baseline(revision2)
                .query(getWorkItemsInDocumentQuery(id, projectId)).size();

        if (workItemsCount > limit) {
            return true;
        }

        return false;
    }

    @GwtIncompatible
    public boolean isDocumentsCompareWorkItemsCountMoreThenLimit(
            @NotNull InternalReadOnlyTransaction transaction) {
        // The method is public and the guard covers calls made in the scope-based mode, where
        // requestData is null.
        if (requestData == null) {
            return false;
        }

        ITrackerService trackerService = (ITrackerService) PlatformContext
                .getPlatform().lookupService(ITrackerService.class);

        JSModuleHomeCompareModuleRequestData requestData = ObjectUtils
                .notNull(this.requestData);

        IModule module = ModulesDataProvider.getModule(requestData.scope);
        // The first document is counted in its current state, since no baseline is set.
        int workItemsCount = transaction.workItems().search()
                .query(getWorkItemsInDocumentQuery(module.getLocalId(), module.getProjectId()))
                .size();

        if (workItemsCount > limit) {
            return true;
        }

        // The second module is looked up through the tracker service from the project id and
        // serialized location carried in the request, not from a scope.
        IModule module2 = trackerService.getModuleManager().getModule(
                trackerService.getTrackerProject(requestData.projectId2),
                Location.deserializeLocation(requestData.moduleLocation2));

        workItemsCount += transaction
                .workItems()
                .search()
                .query(getWorkItemsInDocumentQuery(module2.getLocalId(), module2.getProjectId()))
                .size();

        if (workItemsCount > limit) {
            return true;
        }

        return false;
    }

    @GwtIncompatible
    private String getWorkItemsInDocumentQuery(@NotNull ILocalId documentId, @NotNull String projectId) {
        // The query has the form (document.id:"<name>" AND project.id:<projectId>). The document
        // name is quoted and the project id is appended unquoted.
        String idPart = ModuleUtils.getModuleNameWithSpace(documentId);
        return new StringBuilder("(document.id:\"")
                .append(idPart)
                .append("\" AND project.id:")
                .append(projectId)
                .append(")")
                .toString();
    }

    public boolean isExceedsLimit() {
        return exceedsLimit;
    }

    public int getLimit() {
        return limit;
    }
}
