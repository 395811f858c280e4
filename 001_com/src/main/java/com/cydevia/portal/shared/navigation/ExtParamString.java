/*
 * Wraps a single string as an extended parameter whose serialized form is the string itself, so
 * serialize and inititFromSerialized pass it through unchanged. Equality compares the wrapped
 * strings through JSSharedUtil.areEqual.
 */
package com.cydevia.portal.shared.navigation;

import com.cydevia.reina.web.shared.JSSharedUtil;

public class ExtParamString implements IExtendedParameter {

    public String str;

    public ExtParamString() {
        // serialization constructor
    }
    
    public ExtParamString(String str) {
        super();
        this.str = str;
    }

    @Override
    public void inititFromSerialized(String str) {
        this.str = str;
    }

    @Override
    public String serialize() {
        return str;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof ExtParamString) {
            if (JSSharedUtil.areEqual(str, ((ExtParamString)other).str)) {
                return true;
            }
        }
        return false;
    }
}
