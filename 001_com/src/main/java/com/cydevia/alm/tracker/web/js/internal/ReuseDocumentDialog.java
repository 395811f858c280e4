/*
 * Dialog wrapping a ReuseDocumentDialogPage for one module, with the localized reuse-document
 * title and a fixed 600 by 650 size. The caller's callback goes to the page.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.cydevia.alm.tracker.web.internal.shared.ReuseModuleDetails;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.shared.localization.Localization;

public class ReuseDocumentDialog extends Dialog<ReuseDocumentDialogPage> {

    public ReuseDocumentDialog(ReuseModuleDetails module, ReuseDocumentDialogPage.IReuseDocumentCallback callback) {
        super(new ReuseDocumentDialogPage(module, callback), Localization.getString("dialog.reuseDocument"), true);
        setWidth(600);
        setHeight(650);
    }

}
