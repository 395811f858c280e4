/*
 * Hands out read-only configuration views for one Scope. workitems and enumeration each build a
 * new view bound to the stored scope on every call, so no view is cached or shared.
 */
package com.cydevia.alm.server.api.config;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.config.internal.ContextConfiguration;
import com.cydevia.alm.shared.api.config.internal.EnumerationConfiguration;
import com.cydevia.alm.shared.api.config.internal.WorkItemsConfiguration;

import org.jetbrains.annotations.NotNull;

public class ContextConfigurationImpl implements ContextConfiguration {

    /**
     * Set once in the constructor; every view created here targets this scope.
     */
    @NotNull
    private final Scope scope;
    
    public ContextConfigurationImpl(@NotNull Scope scope) {
        this.scope = scope;
    }

    @Override
    @NotNull
    public WorkItemsConfiguration workitems() {
        return new WorkItemsConfigurationImpl(scope);
    }

    @Override
    @NotNull
    public EnumerationConfiguration enumeration() {
        return new EnumerationConfigurationImpl(scope);
    }

}
