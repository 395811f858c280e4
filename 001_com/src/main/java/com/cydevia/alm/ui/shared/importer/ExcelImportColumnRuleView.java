/*
 * View contract for one column rule: the model pushes the field list, advanced mapping flags, enum
 * mapping and comment title, and reads the edited mapping and title back.
 */
package com.cydevia.alm.ui.shared.importer;

import com.cydevia.portal.shared.IAllowedValues;

import java.util.LinkedHashMap;
import java.util.Map;

public interface ExcelImportColumnRuleView {
	void connect(ExcelImportColumnRuleModel model);
	void setFieldAndAllowed(String fieldId, Map<String, ExcelImportFieldOracle.FieldInfo> fields);
	void setAdvancedMapping(boolean allowed, boolean used);
	void setEnumMappingAndAllowed(LinkedHashMap<String, String> mapping, IAllowedValues allowed);
	LinkedHashMap<String, String> getEnumMapping();
	void setCommentTitle(String commentTitle, boolean commentTitleAllowed);
	String getCommentTitle();
}
