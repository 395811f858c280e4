/*
 * Wraps a RoundTripExportDialogPage built from the given config in a dialog titled with the
 * localized export title string and sized 650 by 630.
 */
package com.cydevia.alm.tracker.web.js.internal.roundtrip;

import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.shared.localization.Localization;

public class RoundTripExportDialog extends Dialog<RoundTripExportDialogPage> {
    public RoundTripExportDialog(RoundTripExportDialogConfig config) {
        super(new RoundTripExportDialogPage(config), Localization.getString("dialog.roundtrip.exportTitle"), true);
        setWidth(650);
        setHeight(630);
    }

}
