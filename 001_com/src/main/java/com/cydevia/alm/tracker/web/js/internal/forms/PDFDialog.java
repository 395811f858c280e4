/*
 * Wraps a PDFDialogPage in a fixed 400×350 dialog with a localized title. Each constructor passes
 * its arguments to the matching PDFDialogPage constructor.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.cydevia.alm.ui.shared.EasyURL;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.shared.localization.Localization;

public class PDFDialog extends Dialog {

	public PDFDialog(EasyURL requestUrl, String language, PDFDialogPage.PDFExportConfigurationProvider cfgProvider) {
		super(new PDFDialogPage(requestUrl, language, cfgProvider), Localization.getString("dialog.exportToPDF.PDFExportWizard"), true);
		setWidth(400);
		setHeight(350);
	}

    public PDFDialog(String url, String layoutSource, String layoutSourceData) {
		super(new PDFDialogPage(url, layoutSource, layoutSourceData), Localization.getString("dialog.exportToPDF.PDFExportWizard"), true);
		setWidth(400);
		setHeight(350);
	}

	public PDFDialogPage getPage(){
		// Casts the inherited page back to the PDFDialogPage that both constructors supply.
		return (PDFDialogPage) page;
	}
}
