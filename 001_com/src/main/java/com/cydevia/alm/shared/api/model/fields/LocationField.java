/*
 * Field subtype that declares no members beyond the base Field.
 */
package com.cydevia.alm.shared.api.model.fields;

public interface LocationField extends Field {
    
    
}
