/*
 * Wraps SelectModuleDialogPage in a dialog with a localized title, passing the project,
 * repositories, wiki start location and callback to the page. The dialog has a fixed size of 380
 * by 310. Closing the window runs the page's cancel callback, so a close from the window frame
 * goes through the same cancel path the page supplies.
 */
package com.cydevia.portal.js.internal;

import com.cydevia.alm.ui.client.tracker.MoveInStructureType;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class SelectModuleDialog extends Dialog<SelectModuleDialogPage> {

    public interface ICallback {

        void finished(String selectedModule);

        /**
         * Used for operation inside this document.
         */
        void moveItemInsideDocument(String targetUri, @NotNull MoveInStructureType moveType);

        void canceled();
    }

    public SelectModuleDialog(String projectId, Set<String> reposToSearchIn, final String wikiStartLocation, final ICallback callback) {
        super(new SelectModuleDialogPage(projectId, reposToSearchIn, wikiStartLocation, callback), Localization.getString("dialog.selectModule"), true);

        setWidth(380);
        setHeight(310);
        setCloseCallback(new IJSCallback() {
            public void callBack() {
                // page is inherited from Dialog and holds the page passed to super.
                page.getCancelCallBack().callBack();
            }
        });

    }

}
