/*
 * Scalar Integer field that also gives its value as a non-null string.
 */
package com.cydevia.alm.shared.api.model.fields;

import org.jetbrains.annotations.NotNull;

public interface IntegerField extends ScalarField<Integer> {
    
    @NotNull
    public String asString();
    
    
}
