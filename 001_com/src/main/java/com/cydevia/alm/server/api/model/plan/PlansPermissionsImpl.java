/*
 * Entry point for plan permissions: inScope() returns a scope selector, and choosing a scope on it
 * yields a PlansInScopePermissions bound to that scope.
 */
package com.cydevia.alm.server.api.model.plan;

import com.cydevia.alm.shared.api.ScopeSelector;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.api.model.internal.ScopeSelectorImpl;
import com.cydevia.alm.shared.api.model.plan.PlansInScopePermissions;
import com.cydevia.alm.shared.api.model.plan.PlansPermissions;

import org.jetbrains.annotations.NotNull;

public class PlansPermissionsImpl implements PlansPermissions {

    @NotNull
    @Override
    public ScopeSelector<PlansInScopePermissions> inScope() {
        // A new anonymous selector is created on each call, so every selection starts from a fresh
        // selector.
        return new ScopeSelectorImpl<PlansInScopePermissions>() {
            @NotNull
            @Override
            protected PlansInScopePermissions selected(@NotNull ScopeImpl scope) {
                return new PlansInScopePermissionsImpl(scope);
            }
        };
    }

}
