/*
 * Permissions on a field, with a shared ALLOWED constant whose read and modify methods both always
 * return true.
 */
package com.cydevia.alm.shared.api.model.fields;

import com.cydevia.alm.shared.api.model.ModelPermissions;

public interface FieldPermissions extends ModelPermissions {

    public static final FieldPermissions ALLOWED = new FieldPermissions() {
        
        @Override
        public boolean read() {
            return true;
        }

        
        @Override
        public boolean modify() {
            return true;
        }
        
    };
    
}
