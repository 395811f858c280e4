/*
 * A parameters field that also exposes the parameter definitions alongside the parameters it
 * iterates.
 */
package com.cydevia.alm.shared.api.model.parameter;

import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;

import org.jetbrains.annotations.NotNull;

public interface ParametersAndDefinitionsField extends ParametersField {
    
    @NotNull
    IterableWithSize<ParameterDefinition> definitions();

}
