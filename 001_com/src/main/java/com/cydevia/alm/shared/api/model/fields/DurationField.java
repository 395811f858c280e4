/*
 * Scalar field of DurationValue that also gives its value as a non-null string.
 */
package com.cydevia.alm.shared.api.model.fields;

import org.jetbrains.annotations.NotNull;

public interface DurationField extends ScalarField<DurationValue> {
    
    @NotNull
    public String asString();
    
 
}
