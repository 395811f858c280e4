/*
 * Wraps a RoundTripImportDialogPage in a dialog sized 405 by 380 with the localized import title.
 * The page calls the nested callback's finished method when the user closes it after an import
 * that reported success.
 */
package com.cydevia.alm.tracker.web.js.internal.roundtrip;

import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.shared.localization.Localization;

public class RoundTripImportDialog extends Dialog<RoundTripImportDialogPage> {
    public RoundTripImportDialog(IRoundTripCallback roundTripCallback) {
        super(new RoundTripImportDialogPage(roundTripCallback), Localization.getString("dialog.roundtrip.importTitle"), true);
        setWidth(405);
        setHeight(380);
    }

    public interface IRoundTripCallback {
        void finished();
    }
}
