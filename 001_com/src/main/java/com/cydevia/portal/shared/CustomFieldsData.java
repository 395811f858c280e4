/*
 * Serializable data that adds a list of custom field definitions to whatever its superclass
 * already holds.
 */
package com.cydevia.portal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.tracker.web.internal.shared.EnumGlobalData;

import java.io.Serializable;
import java.util.ArrayList;

public class CustomFieldsData extends EnumGlobalData implements IsSerializable, Serializable {

    public ArrayList<CustomFieldInfo> customFields;

}
