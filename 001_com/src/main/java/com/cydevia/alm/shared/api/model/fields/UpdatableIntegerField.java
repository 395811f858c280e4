/*
 * Integer field that takes a nullable Integer through the inherited set.
 */
package com.cydevia.alm.shared.api.model.fields;

public interface UpdatableIntegerField extends IntegerField, UpdatableScalarField<Integer> {
    
    
    
}
