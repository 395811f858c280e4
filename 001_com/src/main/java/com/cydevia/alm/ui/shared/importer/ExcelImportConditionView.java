/*
 * View contract for one condition: the model pushes column, condition and argument with their
 * allowed values, and reads column and argument back.
 */
package com.cydevia.alm.ui.shared.importer;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public interface ExcelImportConditionView {
	void connect(ExcelImportConditionModel model);
	void setConditionIdAndAllowed(String conditionId, LinkedHashMap<String, ExcelImportConditionDescriptor> allowed);
	void setColumnAndAllowed(String column, ArrayList<String> allowed);
	String getColumn();
	void setArgument(String argument);
	String getArgument();
	void setArgumentVisible(boolean visible);
}
