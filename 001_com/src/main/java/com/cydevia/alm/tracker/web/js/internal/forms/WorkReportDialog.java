/*
 * Wraps a WorkReportDialogPage in a dialog titled with the localized create-work-report text,
 * sized 600 by 600, with the page exposed to callers.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.shared.localization.Localization;

public class WorkReportDialog extends Dialog<WorkReportDialogPage> {

    public WorkReportDialog() {
        super(new WorkReportDialogPage(), Localization.getString("dialog.createWorkReport"), true);
        
        setWidth(600);
        setHeight(600);
    }

    public WorkReportDialogPage getPage() {
        return page;
    }

}
