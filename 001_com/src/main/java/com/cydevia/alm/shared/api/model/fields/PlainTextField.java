/*
 * Scalar field of Text values with a non-null plain text view.
 */
package com.cydevia.alm.shared.api.model.fields;

import org.jetbrains.annotations.NotNull;

public interface PlainTextField extends ScalarField<Text> {
    
    @NotNull
    public String asPlainText();
    
    
}
