/*
 * Holds custom field enumeration data in public fields and can be sent by both GWT RPC and Java
 * serialization; every field starts null.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.shared.CustomFieldInfo;
import com.cydevia.portal.shared.JSEnumOption;

import java.io.Serializable;
import java.util.ArrayList;

public class CustomFieldsData implements IsSerializable, Serializable {
	public ArrayList<CustomFieldInfo> enumerations;
	public String typeId;
	public String enumId;
	public String fileNamePrefix;
	public ArrayList<JSEnumOption> workItemTypes;
	public ArrayList<String> enumTypes;
}
