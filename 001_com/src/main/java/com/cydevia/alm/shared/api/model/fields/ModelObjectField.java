/*
 * Scalar field holding a ModelObject, adding nothing to ScalarField.
 */
package com.cydevia.alm.shared.api.model.fields;

import com.cydevia.alm.shared.api.model.ModelObject;

public interface ModelObjectField extends ScalarField<ModelObject> {
    
    
}
