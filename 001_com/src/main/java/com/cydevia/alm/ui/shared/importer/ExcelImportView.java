/*
 * Lets the import model attach itself and push the current rule list for display.
 */
package com.cydevia.alm.ui.shared.importer;

import java.util.List;

public interface ExcelImportView {

	public abstract void connect(ExcelImportModel model);

	public abstract void setWorkItemRules(List<ExcelImportWorkItemRuleModel> workItemRuleModels, boolean permitRemoveFirst);

}
