/*
 * Shows an ExportModulesDialogPage in a dialog. documentTitle chooses the documents or modules
 * title and the width, 480 or 430, and the height is fixed at 400. getPage returns that page with
 * its own type.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.shared.localization.Localization;

public class ExportModulesDialog extends Dialog {

	public ExportModulesDialog(boolean documentTitle, String space) {
		super(new ExportModulesDialogPage(documentTitle, space),
				documentTitle ? Localization.getString("dialog.exportDocuments") : Localization.getString("dialog.exportModules"),
				false);
		this.setWidth(documentTitle ? 480 : 430);
		this.setHeight(400);
	}

	public ExportModulesDialogPage getPage() {
		return (ExportModulesDialogPage) this.page;
	}
}
