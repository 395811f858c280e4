/*
 * Scalar Date field with a non-null string form, whose render is narrowed to DateFieldRenderer so
 * the time options can be set.
 */
package com.cydevia.alm.shared.api.model.fields;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public interface DateField extends ScalarField<Date> {
    
    @NotNull
    public String asString();
    
    
    @Override
    @NotNull
    public DateFieldRenderer render();
    
}
