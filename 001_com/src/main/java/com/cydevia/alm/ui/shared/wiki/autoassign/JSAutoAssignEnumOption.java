/*
 * Enum option for value rows that counts only the same instance as equal.
 */
package com.cydevia.alm.ui.shared.wiki.autoassign;

import com.cydevia.portal.shared.JSEnumOption;

public class JSAutoAssignEnumOption extends JSEnumOption {

    public JSAutoAssignEnumOption() {
        
    }
    
    public JSAutoAssignEnumOption(String id, String name, String iconURL) {
        super(id, name, iconURL);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        
        return false;
    }
}
