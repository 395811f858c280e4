/*
 * Callback form of ActivityDataService for GWT clients; each call returns at once and later hands
 * the server's String result to the callback.
 */
package com.cydevia.alm.ui.client.tracker;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.portal.shared.wiki.WikiMacro;

public interface ActivityDataServiceAsync {

    void addComment(String workitemId, String comment, AsyncCallback<String> callback);

    void renderActivities(WikiMacro macro, String options, int limit, String encoding, AsyncCallback<String> callback);
}
