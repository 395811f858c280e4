/*
 * Carries enumeration data over GWT RPC: global and project enumerations, enumerations grouped by
 * enum option, the enumeration id and whether the context is project level.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.statusdesigner.EnumerationInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class TypedEnumGlobalData implements IsSerializable {
   
    public boolean isProjectLevel;

    public ArrayList<EnumerationInfo> globalEnumerations;

    public ArrayList<EnumerationInfo> projectEnumerations;

    public LinkedHashMap<JSEnumOption, ArrayList<EnumerationInfo>> typedEnumerations;

    public LinkedHashMap<JSEnumOption, ArrayList<EnumerationInfo>> globalTypedEnumerations;

    public String enumId;

    /**
     * Only this map starts non-null, so values to save can be put without a check; the other
     * fields stay null until they are assigned.
     */
    public LinkedHashMap<JSEnumOption, String> dataForSave = new LinkedHashMap<JSEnumOption, String>();

}
