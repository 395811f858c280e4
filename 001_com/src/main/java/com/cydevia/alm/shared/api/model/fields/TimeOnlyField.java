/*
 * Scalar Date field that also gives its value as a non-null string.
 */
package com.cydevia.alm.shared.api.model.fields;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public interface TimeOnlyField extends ScalarField<Date> {
    
    @NotNull
    public String asString();
    
    
}
