/*
 * Hands out configuration updaters for one Scope. workitems and enumerations each build a new
 * updater bound to the stored scope on every call, so separate calls give independent updater
 * objects.
 */
package com.cydevia.alm.server.api.config;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.config.internal.ContextConfigurationUpdater;
import com.cydevia.alm.shared.api.config.internal.EnumerationsConfigurationUpdater;
import com.cydevia.alm.shared.api.config.internal.WorkItemsConfigurationUpdater;

import org.jetbrains.annotations.NotNull;

public class ContextConfigurationUpdaterImpl implements ContextConfigurationUpdater {

    /**
     * Set once in the constructor; every updater created here writes to this scope.
     */
    @NotNull
    private final Scope scope;

    public ContextConfigurationUpdaterImpl(@NotNull Scope scope) {
        this.scope = scope;
    }

    @Override
    @NotNull
    public WorkItemsConfigurationUpdater workitems() {
        return new WorkItemsConfigurationUpdaterImpl(scope);
    }

    @Override
    @NotNull
    public EnumerationsConfigurationUpdater enumerations() {
        return new EnumerationsConfigurationUpdaterImpl(scope);
    }

}
