/*
 * Client view of PortalDataService for GWT RPC. Each of its thirty methods appears here once with
 * the same name and parameter types, returns void, and takes a final AsyncCallback typed with the
 * service method's result. Primitive results arrive boxed, so boolean becomes Boolean, and void
 * becomes Void, whose onSuccess gets null. The declaration order differs from the service
 * interface, which does not matter because GWT pairs methods by signature.
 */
package com.cydevia.alm.ui.client.navigation;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.projects.web.shared.JSHat;
import com.cydevia.alm.projects.web.shared.RepoBrowserData;
import com.cydevia.alm.tracker.web.internal.shared.JSSavedQuery;
import com.cydevia.alm.ui.shared.ProjectData;
import com.cydevia.alm.ui.shared.SearchData;
import com.cydevia.alm.ui.shared.customization.IUICustomizationValue;
import com.cydevia.portal.internal.shared.navigation.InitData;
import com.cydevia.portal.internal.shared.navigation.JSSlave;
import com.cydevia.portal.internal.shared.navigation.JSWikiSpaceNode;
import com.cydevia.portal.internal.shared.navigation.PortalSite;
import com.cydevia.portal.internal.shared.navigation.ShortcutsData;
import com.cydevia.portal.shared.navigation.IFolder;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.JSEditedShortcutData;
import com.cydevia.portal.shared.navigation.JSShortcutData;
import com.cydevia.portal.shared.navigation.JSShortcutPermisions;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.portal.shared.navigation.ProjectTreeData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public interface PortalDataServiceAsync {

    void getInitData(AsyncCallback<InitData> asyncCallback);

    /**
     * The parameter names differ from the service's entryId and folderPath. GWT passes arguments
     * by position, so the second String reaches entryId and the third reaches folderPath.
     */
    void requestPortalSite(PortalSiteContext context, String selectedTreeItemId, String selectedTab, AsyncCallback<PortalSite> asyncCallback);

    void saveUICustomizationData(LinkedHashMap<String, IUICustomizationValue> preferences, AsyncCallback<Boolean> asyncCallback);

    void getShortcutsData(IScope scope, AsyncCallback<ShortcutsData> asyncCallback);

    void getGlobalShortcuts(AsyncCallback<ArrayList<JSShortcutData>> asyncCallback);

    void getProjectShortcuts(String projectId, AsyncCallback<ArrayList<JSShortcutData>> asyncCallback);

    void getUserShortcuts(AsyncCallback<ArrayList<JSShortcutData>> asyncCallback);

    void getFavoritesShortcuts(IScope scope, AsyncCallback<ArrayList<JSShortcutData>> asyncCallback);

    void getContainerChildren(PortalSiteContext context, String parentTreePath, AsyncCallback<IFolder> asyncCallback);

    void getWikiSpacesAndPages(PortalSiteContext context, AsyncCallback<ArrayList<JSWikiSpaceNode>> asyncCallback);

    void getWikiPages(String spaceId, PortalSiteContext context, AsyncCallback<JSWikiSpaceNode> asyncCallback);

    void getProjectTree(AsyncCallback<ProjectTreeData> asyncCallback);

    /**
     * The callback type must repeat the nested generics exactly, an ArrayList of LinkedHashMap
     * from IScope to ProjectData, or GWT rejects the pairing with the service.
     */
    void getRecentlyVisitedAndFavourites(AsyncCallback<ArrayList<LinkedHashMap<IScope, ProjectData>>> asyncCallback);

    void listSlaves(AsyncCallback<ArrayList<JSSlave>> callback);

    void getProjectPaths(AsyncCallback<RepoBrowserData> asyncCallback);

    void getViews(PortalSiteContext context, AsyncCallback<ArrayList<JSHat>> asyncCallback);

    void saveShortcut(JSShortcutData shortcutData, IScope scope, boolean activate, AsyncCallback<Boolean> asyncCallback);

    void getShortcutPermisions(String id, AsyncCallback<JSShortcutPermisions> asyncCallback);

    /**
     * Both lists are sent whole in one request, and the reply is a ShortcutsData, the same type
     * getShortcutsData returns.
     */
    void updateShortcuts(IScope scope, ArrayList<JSShortcutData> shortcutsDataList, ArrayList<JSEditedShortcutData> editedShortcutsList,
    		AsyncCallback<ShortcutsData> asyncCallback);

    // ArrayList of all PROJECT queries after the given query was added.
    void saveQuery(String query, int type, String title, String description, String projectId, AsyncCallback<ArrayList<JSSavedQuery>> asyncCallback);

    void loadSavedQueries(String projectId, AsyncCallback<ArrayList<JSSavedQuery>> asyncCallback);

    /**
     * Void callback: success only signals that the request completed, with null as its value.
     */
    void updateSavedQueries(String projectId, ArrayList<JSSavedQuery> addedList, ArrayList<JSSavedQuery> removedList, AsyncCallback<Void> asyncCallback);

    /**
     * The boolean named activate here lands in the service parameter named shared, since GWT
     * matches parameters by position and type, not by name.
     */
    void saveView(JSHat view, Map<String, Object> properties, PortalSiteContext context, boolean activate, AsyncCallback<JSHat> asyncCallback);

    void getViewTemplate(String entryId, AsyncCallback<JSHat> asyncCallback);

    void deleteView(String id, PortalSiteContext context, AsyncCallback<String> asyncCallback);

    /**
     * SearchData is both the query and the result type. The reply arrives in onSuccess as a new
     * deserialized object, not as changes to the one passed in.
     */
    void doSearch(SearchData searchQuery, AsyncCallback<SearchData> asyncCallback);

    void projectsInvalidateNeeded(String serial, AsyncCallback<Boolean> asyncCallback);

    void getCurrentUserId(String projectId, AsyncCallback<String> asyncCallback);

    void clearAllUICustomizationData(AsyncCallback<Boolean> asyncCallback);

    void deleteUserFavoritesShortcuts(IScope context, AsyncCallback<ShortcutsData> asyncCallback);
}
