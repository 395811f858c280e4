/*
 * Scalar Float field with a non-null string form and a renderer that accepts a format.
 */
package com.cydevia.alm.shared.api.model.fields;

import org.jetbrains.annotations.NotNull;

public interface FloatField extends ScalarField<Float> {

    @NotNull
    public String asString();

    
    @Override
    @NotNull
    public FloatFieldRenderer render();
    
    
}
