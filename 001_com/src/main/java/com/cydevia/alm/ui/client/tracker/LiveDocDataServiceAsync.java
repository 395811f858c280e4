/*
 * Callback twin of LiveDocDataService for GWT clients. Every method takes the service's arguments
 * plus an AsyncCallback for its return type and returns at once. The result or failure is
 * delivered to that callback later, so code needing the documents, history or new document name
 * must run there.
 */
package com.cydevia.alm.ui.client.tracker;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.tracker.web.internal.shared.JSLiveDoc;
import com.cydevia.alm.tracker.web.internal.shared.JSLiveDocFolderData;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.portal.shared.JSRevision;
import com.cydevia.portal.shared.navigation.PortalSiteContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public interface LiveDocDataServiceAsync {

    void loadLiveDocsByContext(PortalSiteContext context, AsyncCallback<ArrayList<JSLiveDoc>> callback);

    void loadLiveDocByContext(PortalSiteContext context, AsyncCallback<JSLiveDoc> callback);

    /**
     * The callback is typed to the same LinkedHashMap keyed by String that the service returns.
     */
    void getHistoryCompare(PortalSiteContext context, String fromRevision, String toRevision, AsyncCallback<LinkedHashMap<String, JSWorkItem>> callback);

    void getHistoryData(PortalSiteContext context, AsyncCallback<ArrayList<JSRevision>> callback);

    void assignIdsInLiveDocByContext(PortalSiteContext context, AsyncCallback<ArrayList<String>> callback);

    /**
     * doSuspect has no result; with a Void callback onSuccess receives null and only signals
     * completion.
     */
    void doSuspect(ArrayList<String> id, AsyncCallback<Void> callback);

    void getLiveDocFolderInfo(PortalSiteContext context, AsyncCallback<JSLiveDocFolderData> callback);

    /**
     * The answer arrives boxed as a Boolean, the type the service declares.
     */
    void exitsDocument(PortalSiteContext context, String name, String title, AsyncCallback<Boolean> callback);

    void createNewDocumentByFile(PortalSiteContext context, String name, String title, AsyncCallback<String> callback);

    void createNewDocumentByTemplate(PortalSiteContext context, String newName, String title, AsyncCallback<String> callback);

    void loadNewDocumentData(PortalSiteContext context, AsyncCallback<ArrayList<String>> callback);
}
