/*
 * Declares a tracker card: a widget that is also an editor, a work-item query panel or table, and
 * navigation-aware, with an id, displayed URIs, hooks for the result of creating a work item, and
 * a refresh.
 */
package com.cydevia.alm.tracker.web.js.internal.trackercards;

import com.cydevia.alm.tracker.web.js.internal.querypanel.IWorkItemsQPOrTable;
import com.cydevia.portal.js.navigation.INavigationAwareWidget;
import com.cydevia.reina.web.js.widgets.IEditorWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;

import java.util.Set;

public interface ITrackerCard extends IHTMLJsWidget, IEditorWidget, IWorkItemsQPOrTable, INavigationAwareWidget {

    /**
     * The ids returned by the cards in this document are "home", "liveplan", or a value passed to
     * the constructor. Two different cards both return "home".
     */
    String getId();

    Set<String> getDisplayedUris();

    void displayUris(Set<String> uris);

    boolean isLoginDisplayedInside();

    void workItemCreated(String projectId, String id, String title, String descriptionHtml);

    void workItemCreationCanceled();

    void refresh();

}
