/*
 * Duration field that takes a nullable DurationValue through the inherited set.
 */
package com.cydevia.alm.shared.api.model.fields;

public interface UpdatableDurationField extends DurationField, UpdatableScalarField<DurationValue> {
    
 
}
