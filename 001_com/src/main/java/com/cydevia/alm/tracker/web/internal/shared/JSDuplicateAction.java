/*
 * Holds the settings of a duplicate action as a GWT-serializable value: target scope, type, a
 * title prefix and suffix, and the ordered set of field ids to copy. myClone builds a new instance
 * holding the same references. equals compares all five fields through JSSharedUtil.areEqual.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.LinkedHashSet;

public class JSDuplicateAction implements IsSerializable {
    
    public IScope targetScope;
    public JSEnumOption type;
    public String titlePrefix;
    public String titleSuffix;
    public LinkedHashSet<String> copyFields;

    /**
     * The copy is shallow, so the clone shares the same copyFields set and a change made to that
     * set through one instance shows in the other.
     */
    public Object myClone() {
        JSDuplicateAction action = new JSDuplicateAction();
        action.targetScope = targetScope;
        action.type = type;
        action.titlePrefix = titlePrefix;
        action.titleSuffix = titleSuffix;
        action.copyFields = copyFields;
        return action;
    }
    
    @Override
    public boolean equals(Object object) {
        // The unchecked cast throws ClassCastException for a non-JSDuplicateAction argument.
        JSDuplicateAction action = (JSDuplicateAction)object;
        if (JSSharedUtil.areEqual(targetScope, action.targetScope) &&
                JSSharedUtil.areEqual(type, action.type) &&
                JSSharedUtil.areEqual(titlePrefix, action.titlePrefix) &&
                JSSharedUtil.areEqual(titleSuffix, action.titleSuffix) &&
                JSSharedUtil.areEqual(copyFields, action.copyFields)) {
            return true;
        } else {
            return false;
        }
    }

}
