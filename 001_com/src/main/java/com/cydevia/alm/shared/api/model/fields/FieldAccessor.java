/*
 * Selects one particular field out of a given Fields set.
 */
package com.cydevia.alm.shared.api.model.fields;

import org.jetbrains.annotations.NotNull;

public interface FieldAccessor<T extends Fields> {

    @NotNull
    public Field get(@NotNull T fields);
    
    
}
