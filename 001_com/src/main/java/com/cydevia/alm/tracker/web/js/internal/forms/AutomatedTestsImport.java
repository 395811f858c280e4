/*
 * Opens the automated test result import dialog for a test run named by a combined
 * "project/testRun" string. It splits that string and builds a project scope and an
 * AutomatedTestsImportPage with the template and limit values. It then wraps the page in a 400 by
 * 300 Dialog, registers it with the Workbench and shows it.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;

public class AutomatedTestsImport {
	
	public static void startImportAutomatedTestResults(String projectAndTestRunId, String templateDefectId, String templateTestCaseId, String maxCreatedDefects, String maxCreatedDefectsPercent) {
		
		// Splits at the first slash: "p1/run/2" gives project "p1" and run "run/2". Without a
		// slash, indexOf yields -1 and substring(0, -1) throws.
		int index = projectAndTestRunId.indexOf('/');
		String projectId = projectAndTestRunId.substring(0, index);
		String testRunId = projectAndTestRunId.substring(index + 1);
		
		IScope scope = new ProjectScope(projectId);
		AutomatedTestsImportPage importDialogPage = new AutomatedTestsImportPage(testRunId, scope, templateDefectId, templateTestCaseId, maxCreatedDefects, maxCreatedDefectsPercent);
		Dialog<AutomatedTestsImportPage> importDialog = new Dialog<AutomatedTestsImportPage>(importDialogPage, importDialogPage.getTitle(), true);
		Workbench.registerWorkbenchChild(importDialog);
		importDialog.setWidth(400);
		importDialog.setHeight(300);
		importDialog.show();
	}
	
}
