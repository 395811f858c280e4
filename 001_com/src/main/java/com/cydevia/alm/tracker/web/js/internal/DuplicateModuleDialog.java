/*
 * Dialog wrapper that hosts a DuplicateModuleDialogPage for the given module and callback, titled
 * "Reuse Module" and sized 600 by 550.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.cydevia.alm.tracker.web.internal.shared.ReuseModuleDetails;
import com.cydevia.alm.tracker.web.js.internal.rmw.ReuseModuleDetailsDelegate;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;

public class DuplicateModuleDialog extends Dialog<DuplicateModuleDialogPage> {

    public DuplicateModuleDialog(ReuseModuleDetails module, ReuseModuleDetailsDelegate.IReuseModuleCallback callback) {
        super(new DuplicateModuleDialogPage(module, callback), "Reuse Module", true);
        setWidth(600);
        setHeight(550);
    }
}
