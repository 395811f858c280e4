/*
 * Describes a parameter by its name alone.
 */
package com.cydevia.alm.shared.api.model.parameter;

import org.jetbrains.annotations.NotNull;

public interface ParameterDefinition {

    @NotNull
    String name();

}
