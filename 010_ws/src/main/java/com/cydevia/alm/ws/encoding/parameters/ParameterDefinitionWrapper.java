/*
 * Exposes only a parameter definition's name, read from the wrapped definition on each call;
 * ParametersLibraryWrapper builds one per definition.
 */
package com.cydevia.alm.ws.encoding.parameters;

import com.cydevia.alm.tracker.model.parameters.IParameterDefinition;

import org.jetbrains.annotations.NotNull;

public class ParameterDefinitionWrapper {
    
    @NotNull
    private final IParameterDefinition parameterDefinition;
    
    public ParameterDefinitionWrapper(@NotNull IParameterDefinition parameterDefinition) {
        this.parameterDefinition = parameterDefinition;
    }
    
    @NotNull
    public String getName() {
        return parameterDefinition.getName();
    }
    
}
