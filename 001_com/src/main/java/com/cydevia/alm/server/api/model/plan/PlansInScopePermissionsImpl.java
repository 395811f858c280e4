/*
 * Answers whether plans may be created in one scope. The scope is turned into a context id once,
 * at construction, and create() asks the data service's persistence policy on each call about the
 * "Plan" type in that context.
 */
package com.cydevia.alm.server.api.model.plan;

import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.api.model.plan.PlansInScopePermissions;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.subterra.base.data.identification.IContextId;

import org.jetbrains.annotations.NotNull;

public class PlansInScopePermissionsImpl implements PlansInScopePermissions {

    @NotNull
    private final IContextId contextId;

    public PlansInScopePermissionsImpl(@NotNull ScopeImpl scope) {
        this.contextId = scope.toContextId();
    }

    @Override
    public boolean create() {
        // The data service is looked up on every call rather than kept in a field.
        IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
        return dataService.getPersistencePolicy().canCreateInstances("Plan", contextId);
    }
}
