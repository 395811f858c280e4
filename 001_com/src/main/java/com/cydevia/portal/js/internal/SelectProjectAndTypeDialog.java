/*
 * Wraps a SelectProjectAndTypePage in a Dialog and sets the window size. One constructor serves
 * project-and-type selection with a single callback. The other serves duplication with separate OK
 * and save callbacks and a title chosen by multiDuplicate. Both send the window's close action
 * through the page's cancel callback.
 */
package com.cydevia.portal.js.internal;

import com.cydevia.alm.ui.shared.tracker.DuplicateConfiguration;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.HashSet;

public class SelectProjectAndTypeDialog extends Dialog<SelectProjectAndTypePage> {
    
    /**
     * Receives the chosen project, work item type, module path and duplicate configuration, or
     * canceled when the user backs out.
     */
    public interface ICallback {
        
        void finished(String projectId, String type, String moduleDSPath, DuplicateConfiguration configuration);
        
        void canceled();
    }
    
    public SelectProjectAndTypeDialog(IScope scope, String projectId, String type, boolean disableType, boolean lazyLoadProjects, final ICallback callback) {
        super(new SelectProjectAndTypePage(scope, projectId, disableType, lazyLoadProjects, callback),
                Localization.getString("dialog.duplicateWI.label.selectProjectAndType"), true);
        
        setWidth(560);
        setHeight(460);
        
        // Closing the window runs the page's cancel handling, so the caller is notified just as if
        // Cancel were pressed.
        setCloseCallback(new IJSCallback() {
            
            @Override
            public void callBack() {
                page.getCancelCallBack().callBack();
            }
        });
    }
    
    public SelectProjectAndTypeDialog(IScope scope, String projectId, String preselectType, HashSet<String> wiTypes, boolean multiDuplicate, 
            final ICallback okCallback, final ICallback saveCallback) {
        
        // multiDuplicate selects the multi-item title; otherwise the single-item title is used.
        super(new SelectProjectAndTypePage(scope, projectId, preselectType, wiTypes, multiDuplicate, okCallback, saveCallback), 
                multiDuplicate 
                        ? Localization.getString("dialog.duplicateWIMulti.title") 
                        : Localization.getString("dialog.duplicateWI.title"), true);
        
        setWidth(400);
        setHeight(520);
        
        setCloseCallback(new IJSCallback() {
            
            @Override
            public void callBack() {
                page.getCancelCallBack().callBack();
            }
        });
    }
}
