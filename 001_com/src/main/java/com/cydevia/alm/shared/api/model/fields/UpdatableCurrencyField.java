/*
 * Currency field that takes a nullable BigDecimal through the inherited set.
 */
package com.cydevia.alm.shared.api.model.fields;

import java.math.BigDecimal;

public interface UpdatableCurrencyField extends CurrencyField, UpdatableScalarField<BigDecimal> {
    
    
    
}
