/*
 * Opens a new ExportDialogPage in a dialog with the localized export title, sized 700 by 600, and
 * getPage returns that page with its own type.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.shared.localization.Localization;

public class ExportDialog extends Dialog {

	public ExportDialog() {
		super(new ExportDialogPage(), Localization.getString("dialog.exportWIs"), true);
		this.setWidth(700);
		this.setHeight(600);
	}

	public ExportDialogPage getPage() {
		return (ExportDialogPage) this.page;
	}
}
