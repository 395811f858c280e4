/*
 * Bundles five boolean flags, enumeration data and a list of type options into one object
 * serializable for GWT RPC. It has no behavior beyond equals, which compares every flag directly
 * and both data fields through JSSharedUtil.areEqual, so two configurations match only when all
 * seven fields agree.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;

public class JSWorkRecordsConfig implements IsSerializable {
    
    public boolean projectLevel;
    public boolean typeRequired;
    public boolean commentRequired;
    public boolean forceCreate;
    public boolean configExist;

    public TypedEnumGlobalData enumerationData;
    public ArrayList<JSEnumOption> typeEnumerations;
    
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final JSWorkRecordsConfig other = (JSWorkRecordsConfig)o;
        return (this.projectLevel == other.projectLevel
                && this.typeRequired == other.typeRequired
                && this.commentRequired == other.commentRequired
                && this.forceCreate == other.forceCreate
                && this.configExist == other.configExist
                && JSSharedUtil.areEqual(enumerationData, other.enumerationData)
                && JSSharedUtil.areEqual(typeEnumerations, other.typeEnumerations));
    }
    
}
