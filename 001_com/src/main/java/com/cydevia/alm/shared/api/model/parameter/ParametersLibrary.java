/*
 * A sized, iterable collection of parameter definitions. add creates a definition by id and
 * returns it, and remove takes an id and returns a boolean.
 */
package com.cydevia.alm.shared.api.model.parameter;

import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;

import org.jetbrains.annotations.NotNull;

public interface ParametersLibrary extends IterableWithSize<ParameterDefinition> {

    @NotNull
    ParameterDefinition add(@NotNull String id);

    boolean remove(@NotNull String id);

}
