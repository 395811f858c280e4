/*
 * Allowed values for a work-records field: get() offers the enum options, while the user values
 * and the records configuration are carried alongside for callers to read. Everything is supplied
 * up front, since isLazyLoaded reports false.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;

public class WorkRecordsAllowedValues implements IAllowedValues {

    private IAllowedValues users;
    private ArrayList<IJSUIValue> enumOptions;
    private JSWorkRecordsConfig config;

    /**
     * The no-arg constructor leaves all three fields null, so get() and both getters then return
     * null.
     */
    public WorkRecordsAllowedValues() {
    }

    public WorkRecordsAllowedValues(ArrayList<IJSUIValue> enumOptions, IAllowedValues users, JSWorkRecordsConfig config) {
        this.enumOptions = enumOptions;
        this.users = users;
        this.config = config;
    }    

    @Override
    public ArrayList<IJSUIValue> get() {
        return enumOptions;
    }
    
    @Override
    public boolean isLazyLoaded() {
        return false;
    }

    public IAllowedValues getUsers() {
        return users;
    }
    
    public JSWorkRecordsConfig getConfig() {
        return config;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        WorkRecordsAllowedValues other = (WorkRecordsAllowedValues) obj;
        // All three fields take part in equality, each compared through JSSharedUtil.areEqual.
        return JSSharedUtil.areEqual(users, other.users)
                && JSSharedUtil.areEqual(enumOptions, other.enumOptions)
                && JSSharedUtil.areEqual(config, other.config);
    }

}
