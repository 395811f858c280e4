/*
 * Server calls for live documents reached through a portal site context: loading one or all
 * documents, reading revision history and comparing work items between two revisions, assigning
 * ids, getting folder info, checking for a document, and creating documents from a file or a
 * template. GWT RPC serves it at the relative path in its annotation, and clients use
 * LiveDocDataServiceAsync.
 */
package com.cydevia.alm.ui.client.tracker;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.cydevia.alm.tracker.web.internal.shared.JSLiveDoc;
import com.cydevia.alm.tracker.web.internal.shared.JSLiveDocFolderData;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.portal.shared.JSRevision;
import com.cydevia.portal.shared.navigation.PortalSiteContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;

@RemoteServiceRelativePath("LiveDocDataService")
public interface LiveDocDataService extends RemoteService {

    ArrayList<JSLiveDoc> loadLiveDocsByContext(PortalSiteContext context);

    JSLiveDoc loadLiveDocByContext(PortalSiteContext context);

    /**
     * The result is a LinkedHashMap, which keeps insertion order, so callers can walk the work
     * items in the order the server added them.
     */
    LinkedHashMap<String, JSWorkItem> getHistoryCompare(PortalSiteContext context, String fromRevision, String toRevision);

    ArrayList<JSRevision> getHistoryData(PortalSiteContext context);

    ArrayList<String> assignIdsInLiveDocByContext(PortalSiteContext context);

    void doSuspect(ArrayList<String> id);

    JSLiveDocFolderData getLiveDocFolderInfo(PortalSiteContext context);

    Boolean exitsDocument(PortalSiteContext context, String name, String title);

    String createNewDocumentByFile(PortalSiteContext context, String name, String title);

    String createNewDocumentByTemplate(PortalSiteContext context, String newName, String title);

    ArrayList<String> loadNewDocumentData(PortalSiteContext context);
}
