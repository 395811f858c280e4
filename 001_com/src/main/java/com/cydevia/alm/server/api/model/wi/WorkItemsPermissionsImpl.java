/*
 * Entry point for work item permissions within a read-only transaction. inScope hands out a scope
 * selector that builds per-scope permissions sharing this transaction, while modify asks the
 * global tracker policy.
 */
package com.cydevia.alm.server.api.model.wi;

import com.cydevia.alm.shared.api.ScopeSelector;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.api.model.internal.ScopeSelectorImpl;
import com.cydevia.alm.shared.api.model.wi.WorkItemsInScopePermissions;
import com.cydevia.alm.shared.api.model.wi.WorkItemsPermissions;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.platform.core.PlatformContext;

import org.jetbrains.annotations.NotNull;

public class WorkItemsPermissionsImpl implements WorkItemsPermissions {
    @NotNull
    private final InternalReadOnlyTransaction transaction;

    public WorkItemsPermissionsImpl(InternalReadOnlyTransaction transaction) {
        this.transaction = transaction;
        
    }

    @Override
    @NotNull
    public ScopeSelector<WorkItemsInScopePermissions> inScope() {
        // Each call returns a new selector; choosing a scope creates a new
        // WorkItemsInScopePermissionsImpl bound to that scope and the shared transaction.
        return new ScopeSelectorImpl<WorkItemsInScopePermissions>() {
            @Override
            @NotNull
            protected WorkItemsInScopePermissions selected(@NotNull ScopeImpl scope) {
                return new WorkItemsInScopePermissionsImpl(scope, transaction);
            }
        };
    }

    @Override
    public boolean modify() {
        // Ignores the transaction and any scope, looks up the tracker service on every call and
        // returns the policy's global answer.
        ITrackerService trackerService = (ITrackerService)PlatformContext.getPlatform().lookupService(ITrackerService.class);
        return trackerService.getTrackerPolicy().canModifyWorkitems();
    }

}
