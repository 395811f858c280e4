/*
 * Server calls for a work item's activity: adding a comment by work item id, and rendering an
 * activity list for a wiki macro with options, a limit and an encoding; both return a String.
 */
package com.cydevia.alm.ui.client.tracker;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.cydevia.portal.shared.wiki.WikiMacro;

@RemoteServiceRelativePath("ActivityDataService")
public interface ActivityDataService extends RemoteService {

    String addComment(String workitemId, String comment);

    String renderActivities(WikiMacro macro, String options, int limit, String encoding);
}
