/*
 * Tells whether a type is the struct named Parameter or the one named ParametersAndDefinitions, by
 * asking TypeHelper to test the stored type against each name.
 */
package com.cydevia.alm.ws.encoding.parameters;

import com.cydevia.alm.tracker.internal.TypeHelper;
import com.cydevia.subterra.base.data.model.IType;

import org.jetbrains.annotations.NotNull;

public class ParameterTypeChecker {
    
    @NotNull
    private final IType type;
    
    public ParameterTypeChecker(@NotNull IType type) {
        this.type = type;
    }
    
    public boolean isParameterAndDefinitions() {
        return TypeHelper.isStruct(type, "ParametersAndDefinitions");
    }
    
    public boolean isParameter() {
        return TypeHelper.isStruct(type, "Parameter");
    }
    
}
