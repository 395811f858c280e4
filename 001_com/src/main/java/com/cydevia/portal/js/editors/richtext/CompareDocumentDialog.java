/*
 * Wraps a CompareDocumentDialogPage, built from the given parameters and master flag, in a 490 by
 * 380 pixel dialog whose title comes from localization.
 */
package com.cydevia.portal.js.editors.richtext;

import com.cydevia.alm.tracker.web.js.internal.CompareDocumentDialogPage;
import com.cydevia.alm.ui.client.tracker.CompareDocumentParameters;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.shared.localization.Localization;

public class CompareDocumentDialog extends
		Dialog<CompareDocumentDialogPage> {

	public CompareDocumentDialog(CompareDocumentParameters parameters,
			boolean withMaster) {

		super(new CompareDocumentDialogPage(parameters, withMaster), Localization.getString("dialog.compareDocument"),
				true);

		// The page's close callback closes this dialog, so the page can dismiss its own dialog
		// without holding a reference to it.
		page.setCloseCallBack(new IJSCallback() {
			public void callBack() {
				close();
			}
		});
		setWidth(490);
		setHeight(380);
	}
}
