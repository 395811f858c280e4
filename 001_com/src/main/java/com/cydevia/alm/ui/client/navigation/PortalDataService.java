/*
 * Declares the server API behind the portal's navigation UI, reached by GWT RPC at the relative
 * path PortalDataService. It covers startup InitData, portal site pages, shortcuts and favourites,
 * saved views, wiki spaces, project trees and paths, saved queries, search and UI customization
 * storage. Every argument and result crosses the wire through GWT serialization, so each must be
 * GWT-serializable, including interface types such as IScope and IFolder, whose concrete subtypes
 * GWT must be able to handle.
 */
package com.cydevia.alm.ui.client.navigation;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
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

@RemoteServiceRelativePath("PortalDataService")
//CHECKSTYLE:OFF
public interface PortalDataService extends RemoteService {
//CHECKSTYLE:ON
    InitData getInitData();
    PortalSite requestPortalSite(PortalSiteContext context, String entryId, String folderPath);
    boolean saveUICustomizationData(LinkedHashMap<String, IUICustomizationValue> values);
    boolean clearAllUICustomizationData();
    ShortcutsData getShortcutsData(IScope context);
    ArrayList<JSShortcutData> getGlobalShortcuts();
    ArrayList<JSShortcutData> getProjectShortcuts(String projectId);
    ArrayList<JSShortcutData> getUserShortcuts();
    ArrayList<JSShortcutData> getFavoritesShortcuts(IScope context);
    ArrayList<JSHat> getViews(PortalSiteContext context);
    /**
     * The properties map is typed Map<String, Object>, so GWT has to be able to serialize whatever
     * values callers put in it.
     */
    JSHat saveView(JSHat view, Map<String, Object> properties, PortalSiteContext context, boolean shared);
    String deleteView(String id, PortalSiteContext context);
    JSHat getViewTemplate(String entryId);
    IFolder getContainerChildren(PortalSiteContext context, String treePath);
    ArrayList<JSWikiSpaceNode> getWikiSpacesAndPages(PortalSiteContext context);
    JSWikiSpaceNode getWikiPages(String spaceId, PortalSiteContext context);
    ProjectTreeData getProjectTree();
    /**
     * Returns a list of LinkedHashMap, so each map's key order, keyed by scope, survives the trip
     * to the client.
     */
    ArrayList<LinkedHashMap<IScope, ProjectData>> getRecentlyVisitedAndFavourites();
    RepoBrowserData getProjectPaths();
    boolean saveShortcut(JSShortcutData shortcut, IScope context, boolean activate);
    JSShortcutPermisions getShortcutPermisions(String id);
    /**
     * Receives both the full shortcut list and a separate list of edited entries, and answers with
     * ShortcutsData.
     */
    ShortcutsData updateShortcuts(IScope context, ArrayList<JSShortcutData> shortcutsDataList, ArrayList<JSEditedShortcutData> editedShortcutsList);
    ShortcutsData deleteUserFavoritesShortcuts(IScope context);
    ArrayList<JSSavedQuery> saveQuery(String query, int type, String title, String description, String projectId);
    ArrayList<JSSavedQuery> loadSavedQueries(String projectId);
    /**
     * Takes added and removed queries as two lists for one project and returns nothing, so the
     * client learns only of success or failure.
     */
    void updateSavedQueries(String projectId, ArrayList<JSSavedQuery> added, ArrayList<JSSavedQuery> removed);
    SearchData doSearch(SearchData query);
    boolean projectsInvalidateNeeded(String serial);
    String getCurrentUserId(String projectId);
    ArrayList<JSSlave> listSlaves();
}
