/*
 * Float field that takes a nullable Float through the inherited set.
 */
package com.cydevia.alm.shared.api.model.fields;

public interface UpdatableFloatField extends FloatField, UpdatableScalarField<Float> {
    
    
    
}
