package com.cydevia.alm.tracker.web.js.internal.forms;

import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.shared.localization.Localization;

/**
 * A fixed 430 by 400 dialog around a MoveDocumentDialogPage built from the scope, space, module
 * and target; its title uses the rename-document localization key.
 */
public class MoveDocumentDialog extends Dialog<MoveDocumentDialogPage> {

    public MoveDocumentDialog(IScope scope, String spaceName, String moduleName, String target) {
        super(new MoveDocumentDialogPage(scope, spaceName, moduleName, target), Localization.getString("dialog.renamedocument.renameDocument"), true); 
        
        this.setWidth(430);
        this.setHeight(400);
    }
}
