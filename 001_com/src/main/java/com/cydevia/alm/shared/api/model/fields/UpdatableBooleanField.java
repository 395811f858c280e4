/*
 * Boolean field that can be written with a primitive value through set.
 */
package com.cydevia.alm.shared.api.model.fields;

public interface UpdatableBooleanField extends BooleanField {
    
    void set(boolean value);

    
}
