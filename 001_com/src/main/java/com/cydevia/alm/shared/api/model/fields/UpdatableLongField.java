/*
 * Long field that takes a nullable Long through the inherited set.
 */
package com.cydevia.alm.shared.api.model.fields;

public interface UpdatableLongField extends LongField, UpdatableScalarField<Long> {
    
    
    
}
