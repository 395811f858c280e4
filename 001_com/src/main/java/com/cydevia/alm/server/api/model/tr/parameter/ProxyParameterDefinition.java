/*
 * Adapts a tracker parameter definition to the shared ParameterDefinition interface, reading the
 * name from the wrapped definition on every call.
 */
package com.cydevia.alm.server.api.model.tr.parameter;

import com.cydevia.alm.shared.api.model.parameter.ParameterDefinition;
import com.cydevia.alm.tracker.model.parameters.IParameterDefinition;

import org.jetbrains.annotations.NotNull;

public class ProxyParameterDefinition implements ParameterDefinition {

    @NotNull
    private final IParameterDefinition oldApi;

    public ProxyParameterDefinition(@NotNull IParameterDefinition oldApi) {
        this.oldApi = oldApi;
    }

    @NotNull
    @Override
    public String name() {
        return this.oldApi.getName();
    }
}
