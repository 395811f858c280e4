/*
 * Date field that takes a nullable Date through the inherited set.
 */
package com.cydevia.alm.shared.api.model.fields;

import java.util.Date;

public interface UpdatableDateField extends DateField, UpdatableScalarField<Date> {
    
    
    
}
