/*
 * Answers questions about target fields by id: the allowed fields with label and tooltip, the
 * field kind, and the allowed enum values.
 */
package com.cydevia.alm.ui.shared.importer;

import com.cydevia.portal.shared.IAllowedValues;

import java.util.LinkedHashMap;

public interface ExcelImportFieldOracle {
	public interface FieldInfo {
		String getLabel();
		String getTooltip();
	}

	LinkedHashMap<String, FieldInfo> getAllowedFields();
	boolean isEnum(String fieldId);
	boolean isMultiEnum(String fieldId);
	boolean isComment(String fieldId);
	boolean isTestStep(String fieldId);
	boolean hasTestSteps();
	IAllowedValues getEnumAllowedValues(String fieldId);
}
