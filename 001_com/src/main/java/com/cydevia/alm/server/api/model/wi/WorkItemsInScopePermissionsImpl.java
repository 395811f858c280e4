/*
 * Answers which work item types may be created in the project of a given scope. The tracker
 * project is looked up once in the constructor, and both permission methods read it. When the
 * scope has no project id the project stays null, so createWorkItemOfType returns false and
 * createWorkItemOfTypes returns an empty list.
 */
package com.cydevia.alm.server.api.model.wi;

import com.cydevia.alm.server.api.model.document.ProxyDocumentPermissions;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.wi.WorkItemsInScopePermissions;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.platform.core.PlatformContext;

import org.jetbrains.annotations.NotNull;

public class WorkItemsInScopePermissionsImpl implements WorkItemsInScopePermissions {

    @NotNull
    private final InternalReadOnlyTransaction transaction;
    private final ITrackerProject project;
    
    public WorkItemsInScopePermissionsImpl(@NotNull ScopeImpl scope, @NotNull InternalReadOnlyTransaction transaction) {
        this.transaction = transaction;
        String projectId = scope.projectId();
        // A scope with no project id leaves project null, and both methods check for that before
        // using it.
        if (projectId == null) {
            this.project = null;
        } else {
            ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
            this.project = trackerService.getTrackerProject(projectId);
        }
    }
    
    @Override
    public boolean createWorkItemOfType(@NotNull String typeId) {
        if (project == null) {
            return false;
        }
        return project.can().createWorkItemOfType(typeId);
    }

    @Override
    @NotNull
    public IterableWithSize<EnumOption> createWorkItemOfTypes() {
        if (project == null) {
            return ImmutableStrictList.EMPTY;
        }
        // Hands the project's creatable types, together with the transaction and the project id,
        // to the document permissions helper, which returns them as enum options.
        return ProxyDocumentPermissions.transformTypes(transaction, project.can().createWorkItemOfTypes(), project.getId());
    }
    
}
