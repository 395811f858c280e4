/*
 * Scalar field of BigDecimal amounts that also gives its value as a non-null string.
 */
package com.cydevia.alm.shared.api.model.fields;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

public interface CurrencyField extends ScalarField<BigDecimal> {
    
    @NotNull
    public String asString();
    
    
}
