/*
 * Shows a dialog around ConvertToDocumentDialogPage, passing it the scope, close callback,
 * derived-item update flag, suspect flag and revision. The dialog is fixed at 430 by 400 pixels.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.cydevia.alm.tracker.web.internal.shared.JSConversionResult;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.shared.localization.Localization;

public class ConvertToDocumentDialog extends Dialog<ConvertToDocumentDialogPage> {
    
    public ConvertToDocumentDialog(IScope iprojectScope, RPCCallback<JSConversionResult> dialogClosedCallBack, boolean updateDerivedWI, boolean doSuspect, String revision) {
        super(new ConvertToDocumentDialogPage(iprojectScope, dialogClosedCallBack, updateDerivedWI, doSuspect, revision), getTitle(updateDerivedWI), true);
        this.setHeight(400);
        this.setWidth(430);
    }

    /**
     * Chooses the "convert and update" title when updateDerivedWI is set.
     */
    public static String getTitle(boolean updateDerivedWI) {
        return updateDerivedWI ? Localization.getString("dialog.convertModule.convertModuleToDocumentAndUpdate") : Localization.getString("dialog.convertModule.convertModuleToDocument");
    }
    
    /**
     * Defaults to no derived-item update, no suspect flag and a null revision.
     */
    public ConvertToDocumentDialog(IScope iprojectScope, RPCCallback<JSConversionResult> dialogClosedCallBack) {
        this(iprojectScope, dialogClosedCallBack, false, false, null);
    }
}
