/*
 * Scalar Long field that also gives its value as a non-null string.
 */
package com.cydevia.alm.shared.api.model.fields;

import org.jetbrains.annotations.NotNull;

public interface LongField extends ScalarField<Long> {
    
    @NotNull
    public String asString();
    
    
}
