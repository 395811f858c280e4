/*
 * Holds enumeration configuration data in public mutable fields with no behavior, sendable by both
 * GWT RPC and Java serialization. Every reference field starts null and every flag starts false.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.shared.EnumTypeData;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSFieldMapping;
import com.cydevia.portal.shared.statusdesigner.EnumerationInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class EnumGlobalData implements IsSerializable, Serializable {
	/**
	 * The wildcard lets elements be read as EnumerationInfo, but no element other than null can be
	 * added through this field.
	 */
	public ArrayList<? extends EnumerationInfo> enumerations;

	public String typeId;
	public String enumId;
	public String fileNamePrefix;
	public boolean existsConfiguration;
	public ArrayList<JSEnumOption> workItemTypes;
	public ArrayList<EnumTypeData> enumTypes;
	public Map<String, JSFieldMapping> mappingConfiguration;
	public boolean isNewConfig;
	public boolean canModify;
}
