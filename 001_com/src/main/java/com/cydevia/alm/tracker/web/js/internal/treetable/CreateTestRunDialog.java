/*
 * Dialog of fixed size 630 by 270 wrapping a CreateTestRunDialogPage, titled with that page's
 * title.
 */
package com.cydevia.alm.tracker.web.js.internal.treetable;

import com.cydevia.reina.web.js.widgets.dialogs.Dialog;

public class CreateTestRunDialog extends Dialog<CreateTestRunDialogPage> {

    public CreateTestRunDialog(CreateTestRunDialogPage page) {
        super(page, page.getTitle(), true);
        setWidth(630);
        setHeight(270);
    }

}
