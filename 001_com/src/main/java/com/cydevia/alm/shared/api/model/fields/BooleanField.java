/*
 * Field with a primitive boolean value, read through get or getIfCan.
 */
package com.cydevia.alm.shared.api.model.fields;

public interface BooleanField extends Field {

    public boolean get();
    
    public boolean getIfCan();
    
    
}
