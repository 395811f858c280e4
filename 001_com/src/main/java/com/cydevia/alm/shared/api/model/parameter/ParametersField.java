/*
 * A field that iterates Parameter objects and can also look up one value by id; the looked-up
 * value may be null.
 */
package com.cydevia.alm.shared.api.model.parameter;

import com.cydevia.alm.shared.api.model.fields.IterableField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ParametersField extends IterableField<Parameter<?>> {
    
    @Nullable
    Object value(@NotNull String id);

}
