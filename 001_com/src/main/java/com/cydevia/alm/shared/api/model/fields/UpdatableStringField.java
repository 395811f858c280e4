/*
 * String field whose set accepts null while get stays declared non-null.
 */
package com.cydevia.alm.shared.api.model.fields;

import org.jetbrains.annotations.Nullable;

public interface UpdatableStringField extends StringField, UpdatableScalarField<String> {
    
    @Override
    public void set(@Nullable String value);
    
    
}
