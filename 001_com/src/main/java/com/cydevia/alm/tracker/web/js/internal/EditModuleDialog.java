/*
 * Dialog wrapper that hosts an EditModuleDialogPage for the given scope and callback under the
 * localized edit-module-properties title, sized 420 by 420.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.shared.localization.Localization;

public class EditModuleDialog extends Dialog<EditModuleDialogPage> {

    public EditModuleDialog(IScope scope, IJSCallback callback) {
        super(new EditModuleDialogPage(scope, callback), Localization.getString("dialog.editModuleProperties"), true);
        setWidth(420);
        setHeight(420);
    }

}
