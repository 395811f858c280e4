/*
 * Contract for a navigation page widget: checking for and confirming discarded changes before
 * leaving, detecting an embedded login, receiving work item creation results, refreshing, and
 * supplying an optional shortcut icon.
 */
package com.cydevia.portal.js.navigation;

import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;

import java.util.Map;

public interface IPageWidget extends IHTMLJsWidget {

    public boolean checkDiscardChanges();

    public boolean areThereUnsavedChanges();

    public boolean isLoginDisplayedInside();

    public void workItemCreated(String projectId, String id, String title, String descriptionHtml);

    public void workItemCreationCanceled();

    public void refresh();


    public boolean checkDiscardChangesOnParametersChange(Map params);

    
    public String getShortcutIcon();

}
