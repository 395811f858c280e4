/*
 * Keeps the global, project, user and favorites shortcut categories of a navigation tree filled
 * with data fetched asynchronously from the portal data service, and keeps the tree selection in
 * step with the displayed page. Registering category nodes through setupShortcutNode and
 * setupFavoritesShortcutNode starts one combined load via loadAll. Each RPC callback builds
 * children with createCategoryChildren and then calls handleNewPageDisplayed, which selects the
 * matching node and reloads project shortcuts when the current project differs from
 * loadedForProject. The global, user and favorites lists are static, so they can fill newly
 * registered nodes without another request. Favorites that are spaces get a SpaceTree, which sees
 * selection and filter events before this class.
 */
package com.cydevia.portal.js.internal.navigation.classic;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.ui.client.navigation.PortalDataService;
import com.cydevia.alm.ui.client.navigation.PortalDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.portal.internal.shared.navigation.HTMLPage;
import com.cydevia.portal.internal.shared.navigation.JSPage;
import com.cydevia.portal.internal.shared.navigation.ShortcutsData;
import com.cydevia.portal.js.UICustomizationManager;
import com.cydevia.portal.js.internal.navigation.SpaceTree;
import com.cydevia.portal.js.internal.navigation.WikiTree;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.INode;
import com.cydevia.portal.shared.navigation.IPage;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.IShortcutProvider;
import com.cydevia.portal.shared.navigation.JSShortcutData;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelConfirmSelection;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.shared.DynURL;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShortcutsTree {

    /**
     * Key under which the ids of opened category nodes are stored in UICustomizationManager;
     * saveOpenState writes it and setupShortcutNode reads it.
     */
    private static final String SHORTCUT_TREE_OPEN_STATE = "shortcut_tree_open_state";
    private IHTMLJsContainerWidget      container;
    private JTreeModelNode           globalShortcutsNode;
    private JTreeModelNode           userShortcutsNode;
    private JTreeModelNode           projectShortcutsNode;
    private JTreeModelNode           favoritesShortcutsNode;
    /**
     * True only while selectNode selects a node from code, so that handleSelectionChanged does not
     * navigate again.
     */
    private boolean             ignoreSelect;
    /**
     * Project id whose project shortcuts request is in flight; lets loadProjectShortcuts skip a
     * repeated request for the same non-null id, and is cleared when a load ends or fails.
     */
    private String              loadingStartedFor;
    /**
     * Project id whose project shortcuts are currently in the tree; ids with definition scope 2
     * are only resolved or selected while this equals the current project.
     */
    private String              loadedForProject;
    /**
     * True while loadAll's request is pending, so registering further category nodes does not
     * start a second combined load.
     */
    private boolean             firstLoadStarted;
    /**
     * Set while setupShortcutNode restores a node's open state, so saveOpenState ignores that
     * change.
     */
    private boolean             ignoreOpenChange;
    private RPCCallback         errorCallback;
    /**
     * Static caches that survive across instances; setupShortcutNode uses them to fill global and
     * user nodes at once, and loadAll runs only while one of them is null.
     */
    private static List<JSShortcutData> globalShortcuts;
    private static List<JSShortcutData> userShortcuts;
    private static List<JSShortcutData> favoritesShortcuts;
    private final PortalDataServiceAsync portalService;
    private JTreeModel<INode> model;
    private TopicsTree topicsTree;
    private JTreeModelConfirmSelection<INode> favoritesModel;

    /**
     * Registers an anonymous provider with PortalService, so shortcut lookups by id are answered
     * from this instance's nodes through getShortcutData2. Building errorCallback last means every
     * request made afterwards shares it.
     */
    public ShortcutsTree(TopicsTree topicsTree, IHTMLJsContainerWidget container, JTreeModel<INode> model, JTreeModelConfirmSelection<INode> favoritesModel) {
        // GWT.create builds the client proxy for the PortalDataService interface through deferred
        // binding.
        portalService = (PortalDataServiceAsync) CydeviaRPCRB.setTo(GWT.<PortalDataService> create(PortalDataService.class));
        this.container = container;
        this.model = model;
        this.favoritesModel = favoritesModel;
        this.topicsTree = topicsTree;
        PortalService.setShortcutProvider(new IShortcutProvider() {

            @Override
            public JSShortcutData getShortcutData(String id, IScope scope) {
                return ShortcutsTree.this.getShortcutData2(id, scope);
            }

        });

        createErrorCallback();
    }

    private void createErrorCallback() {
        errorCallback = new RPCCallback() {

            @Override
            public void callback(Object result) {
                // does nothing
            }

            // Errors for a tree whose container is no longer registered with its parents are
            // dropped (false) without touching state; otherwise state is reset before the base
            // handling runs.
            @Override
            public boolean handleError(Throwable error) {
                if (!container.isRegisteredWithParents()) {
                    return false;
                }
                handleError();
                return super.handleError(error);
            }

            // Clearing firstLoadStarted and loadingStartedFor lets the next setupShortcutNode or
            // updateProjectShortcuts call retry. Each category node that is set leaves its loading
            // state with an error.
            private void handleError() {
                firstLoadStarted = false;
                loadingStartedFor = null;
                if (globalShortcutsNode != null) {
                    globalShortcutsNode.loadingChildrenError();
                }
                if (projectShortcutsNode != null) {
                    projectShortcutsNode.loadingChildrenError();
                }
                if (userShortcutsNode != null) {
                    userShortcutsNode.loadingChildrenError();
                }
                if (favoritesShortcutsNode != null) {
                    favoritesShortcutsNode.loadingChildrenError();
                }
            }

        };
    }

    /**
     * Runs at the end of each load callback. Selection priority: a favorites node matching the
     * page exactly, then one matching with space home parameters ignored, then the page inside a
     * favorite space via its SpaceTree, then a shortcut id in the global, project or user
     * category. The closing updateProjectShortcuts may start a load whose callback calls this
     * method again. That callback sets loadedForProject first, so the second call finds the ids
     * equal and does not reload.
     */
    protected void handleNewPageDisplayed() {
        IPage currentPage = NavigationControler.getInstance().getCurrentPage();
        JSShortcutData shortcutData = currentPage.getShortcutData();
        String shortcutId = shortcutData != null ? shortcutData.getID() : null;

        PortalSiteContext currentContext = NavigationControler.getInstance().getCurrentContext();
        IScope scope = currentContext.getScope();
        String newProjectId = scope.getProjectId();

        JTreeModelNode<JSShortcutData> favoritesNodeMatchingUrl = findFavoritesShortcutNode(currentPage, false, false);
        if (favoritesNodeMatchingUrl == null) {
            // The second pass sets ignoreParametersForSpaceHome, so a favorite space home still
            // matches when only its parameters differ.
            favoritesNodeMatchingUrl = findFavoritesShortcutNode(currentPage, true, false);
        }

        JTreeModelNode spaceNode = getSpaceNode(currentPage);

        if (favoritesNodeMatchingUrl != null) {
            selectNode(favoritesNodeMatchingUrl);
        } else {
            if (spaceNode != null) {
                // spaceTrees is keyed by the favorites child node created in
                // createCategoryChildren.
                SpaceTree spaceTree = spaceTrees.get(spaceNode);
                if (spaceTree != null) {
                    spaceTree.loadOrCreatePageNodeAndSelectIt(currentPage);
                }
            } else if (shortcutId != null) {
                // For example, if the current project is not the one in loadedForProject, an id
                // with definition scope 2 selects nothing, because the project node still holds
                // the other project's shortcuts.
                int definitionScope = JSShortcutData.getDefinitionScopeFromId(shortcutId);
                // project shortcuts are only selectable when loaded for the current project
                if (definitionScope != 2 || JSSharedUtil.areEqual(newProjectId, loadedForProject)) {
                    JTreeModelNode<JSShortcutData> node = findShortcutNode(shortcutId);
                    selectNode(node);
                }
            }
        }
        updateProjectShortcuts(newProjectId);
    }

    public void updateProjectShortcuts(String newProjectId) {
        if (!JSSharedUtil.areEqual(newProjectId, loadedForProject)) {
            loadProjectShortcuts(newProjectId);
        }
    }

    /**
     * A null node is ignored. ignoreSelect is raised around the select call and reset in finally
     * even if it throws, so the programmatic selection causes no navigation. The favorites model
     * and the main model keep separate selections, so the one that does not own the node is
     * cleared and only one node stays highlighted.
     */
    public void selectNode(JTreeModelNode node) {
        if (node != null) {
            try {
                ignoreSelect = true;
                node.select(false);
                if (isFavoritesShortcut(node)) {
                    model.clearSelection();
                } else {
                    favoritesModel.clearSelection();
                }
                Navigator.getInstance().scrollToSelected();
            } finally {
                ignoreSelect = false;
            }
        }
    }

    /**
     * Returns true if the page carries any shortcut id, even one outside favorites, if it lies in
     * a favorite space, or if a favorites node matches it with or without space home parameters.
     * These are the same checks handleNewPageDisplayed uses to pick a selection.
     */
    public boolean isFavoritesPage(IPage newPage) {
        JSShortcutData shortcutData = newPage.getShortcutData();
        String shortcutId = shortcutData != null ? shortcutData.getID() : null;

        if (shortcutId != null) {
            return true;
        }

        if (getSpaceNode(newPage) != null) {
            return true;
        }

        if (findFavoritesShortcutNode(newPage, false, false) != null) {
            return true;
        }

        if (findFavoritesShortcutNode(newPage, true, false) != null) {
            return true;
        }

        return false;
    }

    /**
     * Finds the favorites node whose space contains the page; returns null while
     * favoritesShortcutsNode is not set.
     */
    private JTreeModelNode getSpaceNode(IPage newPage) {
        if (favoritesShortcutsNode == null) {
            return null;
        }
        // A JSPage belongs to a space when its parent's id equals the space name of a favorites
        // shortcut. A page with no parent, or a parent without an id, matches no space.
        if (newPage instanceof JSPage) {
            final JSPage jsPage = (JSPage) newPage;
            if (jsPage.getParent() == null || jsPage.getParent().getID() == null) {
                return null;
            }
            JTreeModelNode spaceNode = favoritesShortcutsNode.find(new JTreeModelNode.ISelector() {

                @Override
                public boolean select(JTreeModelNode node) {
                    Object data = node.getData();
                    if (data instanceof JSShortcutData) {
                        JSShortcutData shortcutData = (JSShortcutData) data;
                        String spaceName = NavigationControler.getFavoriteSpaceName(shortcutData);
                        if (spaceName != null) {
                            String spaceParentId = jsPage.getParent().getID();
                            if (spaceParentId != null && spaceParentId.equals(spaceName)) {
                                return true;
                            }
                        }
                    }
                    return false;
                }

            });
            return spaceNode;
        } else if (newPage instanceof HTMLPage) {
            final HTMLPage htmlPage = (HTMLPage) newPage;
            // Only the HTML page with id "wiki" and a sub path is tested. With space name "Docs",
            // the sub path "Docs/Intro" matches, while "Docs2/Intro" does not because of the
            // appended slash.
            if ("wiki".equals(htmlPage.getID()) && htmlPage.getSubPath() != null) {
                JTreeModelNode spaceNode = favoritesShortcutsNode.find(new JTreeModelNode.ISelector() {

                    @Override
                    public boolean select(JTreeModelNode node) {
                        Object data = node.getData();
                        if (data instanceof JSShortcutData) {
                            JSShortcutData shortcutData = (JSShortcutData) data;
                            String spaceName = NavigationControler.getFavoriteSpaceName(shortcutData);
                            if (spaceName != null) {
                                return htmlPage.getSubPath().startsWith(spaceName + "/");
                            }
                        }
                        return false;
                    }

                });
                return spaceNode;
            }
        }
        return null;
    }

    /**
     * Walks to the root through topicsTree and checks the root's id; a node with no root counts as
     * not a favorite.
     */
    public boolean isFavoritesShortcut(JTreeModelNode<JSShortcutData> node) {
        JTreeModelNode<INode> rootNode = topicsTree.getRootNode(node);
        if (rootNode != null && "favorites_shortcuts".equals(rootNode.getData().getID())) {
            return true;
        }
        return false;
    }

    /**
     * A repeat request for the same non-null id already in flight is skipped, but a null id is
     * never deduplicated. Without a project node nothing happens, and loadedForProject stays
     * unchanged.
     */
    private void loadProjectShortcuts(final String newProjectId) {
        if (newProjectId != null && newProjectId.equals(loadingStartedFor)) {
            return;
        }
        if (projectShortcutsNode == null) {
            return;
        }
        loadingStartedFor = newProjectId;
        projectShortcutsNode.loadingChildrenStarted();

        portalService.getProjectShortcuts(newProjectId, new RPCRegisteredCallback<ArrayList<JSShortcutData>>(errorCallback) {
            @Override
            public void callback(ArrayList<JSShortcutData> data) {
                // Results are dropped if the tree was detached or clearReferences ran while the
                // request was in flight.
                if (!container.isRegisteredWithParents() || projectShortcutsNode == null) {
                    return;
                }
                loadingStartedFor = null;
                projectShortcutsNode.loadingChildrenFinished();
                // Set before handleNewPageDisplayed so its call to updateProjectShortcuts sees
                // matching ids and does not loop.
                loadedForProject = newProjectId;
                createCategoryChildren(data, projectShortcutsNode);
                handleNewPageDisplayed();
            }
        });
    }

    /**
     * Requests favorites for the scope current when the call is made. Unlike the project load, it
     * does not set the node to loading first.
     */
    private void loadFavoritesShortcuts() {
        if (favoritesShortcutsNode == null) {
            return;
        }

        portalService.getFavoritesShortcuts(NavigationControler.getInstance().getCurrentContext().getScope(),
                new RPCRegisteredCallback<ArrayList<JSShortcutData>>(errorCallback) {
                    @Override
                    public void callback(ArrayList<JSShortcutData> data) {
                        if (!container.isRegisteredWithParents() || favoritesShortcutsNode == null) {
                            return;
                        }
                        favoritesShortcutsNode.loadingChildrenFinished();
                        setupFavoritesShortcutNode(favoritesShortcutsNode, data);
                        createCategoryChildren(data, favoritesShortcutsNode);
                        handleNewPageDisplayed();
                    }
                });
    }

    /**
     * Maps each favorites child node that is a space to its SpaceTree. createCategoryChildren
     * fills it and clearReferences empties it.
     */
    private Map<JTreeModelNode, SpaceTree> spaceTrees = new HashMap<JTreeModelNode, SpaceTree>();

    /**
     * Null id gives null. An id with definition scope 2 resolves only when the scope's project,
     * null for a null scope, equals loadedForProject. The search covers only global, project and
     * user nodes, never favorites.
     */
    protected JSShortcutData getShortcutData2(String id, IScope scope) {
        if (id == null) {
            return null;
        }

        String projectId = scope != null ? scope.getProjectId() : null;
        if (JSShortcutData.getDefinitionScopeFromId(id) == 2 && !JSSharedUtil.areEqual(projectId, loadedForProject)) {
            return null;
        }

        final JTreeModelNode<JSShortcutData> node = findShortcutNode(id);
        return node != null ? node.getData() : null;
    }

    /**
     * Searches in the fixed order global, project, user, and the first hit wins, so an id present
     * in several categories resolves to the global one.
     */
    private JTreeModelNode<JSShortcutData> findShortcutNode(final String id) {
        JTreeModelNode<JSShortcutData> node = findShortcutNode(id, globalShortcutsNode);
        if (node == null) {
            node = findShortcutNode(id, projectShortcutsNode);
        }
        if (node == null) {
            node = findShortcutNode(id, userShortcutsNode);
        }
        return node;
    }

    private JTreeModelNode<JSShortcutData> findShortcutNode(final String id, final JTreeModelNode<JSShortcutData> underNode) {
        if (underNode == null) {
            return null;
        }
        final JTreeModelNode<JSShortcutData> node = underNode.find(new JTreeModelNode.ISelector<JSShortcutData>() {

            @Override
            public boolean select(JTreeModelNode<JSShortcutData> t) {
                // The category node itself is skipped so that only its descendants can match.
                if (t == underNode) {
                    return false;
                }
                JSShortcutData data = t.getData();
                if (data != null && id.equals(data.getID())) {
                    return true;
                }
                return false;
            }

        });
        return node;
    }

    /**
     * Searches below the favorites node. Shortcut nodes match by equal id, or by comparison with
     * the controller's shortcut for save. Page nodes inside space trees (INode data) match by URL
     * hash. Returns null while the favorites node is not set.
     */
    public JTreeModelNode<JSShortcutData> findFavoritesShortcutNode(final IPage currentPage, final boolean ignoreParametersForSpaceHome,
            final boolean ignoreParamatersForWiki) {
        if (favoritesShortcutsNode == null) {
            return null;
        }
        JSShortcutData shortcutData = currentPage.getShortcutData();
        final String shortcutId = shortcutData != null ? shortcutData.getID() : null;

        JTreeModelNode<JSShortcutData> node = favoritesShortcutsNode.find(new JTreeModelNode.ISelector() {

            @Override
            public boolean select(JTreeModelNode node) {
                if (node == favoritesShortcutsNode) {
                    return false;
                }
                Object nodeData = node.getData();
                if (nodeData instanceof JSShortcutData) {
                    JSShortcutData nodeShortcutData = (JSShortcutData) nodeData;
                    if (shortcutId != null && shortcutId.equals(nodeShortcutData.getID())) {
                        return true;
                    }
                    // The shortcut for save is fetched again for each visited node.
                    JSShortcutData shortcutForSave = NavigationControler.getInstance().getShortcutForSave();
                    boolean shortcutsHaveEqualLocations = nodeShortcutData
                            .equalLocation(shortcutForSave, NavigationControler.isFavoritesSpace(nodeShortcutData) && ignoreParametersForSpaceHome);

                    String space = NavigationControler.getFavoriteSpaceName(shortcutForSave);
                    boolean shortcutsToRichHomePage;
                    // When the saved shortcut points into a space, it counts as a home page match
                    // only for a JSPage whose path is a home page and whose full path equals the
                    // node's. Otherwise the two page paths are compared with isMatchingHomePages.
                    if (space != null) {
                        shortcutsToRichHomePage = (currentPage instanceof JSPage) && WikiTree.isHomePage(shortcutForSave.pagePath)
                                && nodeShortcutData.equalFullPath(shortcutForSave);
                    } else {
                        shortcutsToRichHomePage = WikiTree.isMatchingHomePages(nodeShortcutData.pagePath, shortcutForSave.pagePath);
                    }

                    if (!shortcutsHaveEqualLocations && !shortcutsToRichHomePage) {
                        return false;
                    }
                    return true;
                } else if (nodeData instanceof INode) {
                    INode iNodeData = (INode) nodeData;
                    String urlHash = currentPage.getUrlHash();
                    String nodeUrlHash = iNodeData.getUrlHash();
                    // Both hashes are cut to their path part by DynURL.getPathPart, so hashes
                    // differing only outside that part still match.
                    if (ignoreParamatersForWiki) {
                        urlHash = DynURL.getPathPart(urlHash);
                        nodeUrlHash = DynURL.getPathPart(nodeUrlHash);
                    }
                    return nodeUrlHash.equals(urlHash);
                }
                return false;
            }
        });
        return node;
    }

    /**
     * Drops the node references and space trees, so late callbacks see null nodes and return
     * early. The static lists are kept for the next instance.
     */
    protected void clearReferences() {
        globalShortcutsNode = null;
        projectShortcutsNode = null;
        userShortcutsNode = null;
        favoritesShortcutsNode = null;
        spaceTrees.clear();
    }

    /**
     * Also caches the list statically. With null data, createCategoryChildren only ends the node's
     * loading state.
     */
    public void setupFavoritesShortcutNode(JTreeModelNode<INode> node, ArrayList<JSShortcutData> data) {
        favoritesShortcutsNode = node;
        favoritesShortcuts = data;
        createCategoryChildren(data, favoritesShortcutsNode);
    }

    /**
     * Called once per category node, and none of them can be selected. Global and user nodes are
     * filled at once from the static cache, otherwise marked as loading. The project node is
     * always marked loading because its content depends on the current project. After the open
     * state is restored, loadAll starts if any cache is missing and no combined load is pending.
     */
    public void setupShortcutNode(JTreeModelNode<INode> node) {
        node.setSelectable(false);
        String id = node.getData().getID();
        if ("global_shortcuts".equals(id)) {
            globalShortcutsNode = node;
            if (globalShortcuts != null) {
                createCategoryChildren(globalShortcuts, globalShortcutsNode);
            } else {
                node.loadingChildrenStarted();
            }
        } else if ("project_shortcuts".equals(id)) {
            projectShortcutsNode = node;
            node.loadingChildrenStarted();
        } else if ("user_shortcuts".equals(id)) {
            userShortcutsNode = node;
            if (userShortcuts != null) {
                createCategoryChildren(userShortcuts, userShortcutsNode);
            } else {
                node.loadingChildrenStarted();
            }
        }
        // The stored value is the list of opened ids that saveOpenState writes; with none stored,
        // every node starts closed.
        List<String> uiData = (List<String>) UICustomizationManager.getData(SHORTCUT_TREE_OPEN_STATE);
        try {
            ignoreOpenChange = true;
            node.setOpen(uiData != null && uiData.contains(id));
        } finally {
            ignoreOpenChange = false;
        }
        if (!firstLoadStarted && (globalShortcuts == null || userShortcuts == null || favoritesShortcuts == null)) {
            loadAll();
        }
    }

    /**
     * Records the project as loadingStartedFor, so an updateProjectShortcuts call for the same
     * project during the load is skipped. The scope is captured for dataLoaded, so
     * loadedForProject names the project the data was fetched for even if the user moved on.
     */
    private void loadAll() {
        firstLoadStarted = true;
        final IScope scope = NavigationControler.getInstance().getCurrentContext().getScope();
        String projectId = scope.getProjectId();
        loadingStartedFor = projectId;

        portalService.getShortcutsData(scope, new RPCRegisteredCallback<ShortcutsData>(errorCallback) {
            @Override
            public void callback(ShortcutsData data) {
                // Cleared before the detached check, so the flag is reset even when the results
                // are dropped.
                firstLoadStarted = false;
                if (!container.isRegisteredWithParents()) {
                    return;
                }
                dataLoaded(data, scope);
            }
        });
    }

    /**
     * Fills every category. Nodes that are still null are skipped by createCategoryChildren. The
     * favorites cache is set through setupFavoritesShortcutNode, and the selection is then
     * refreshed.
     */
    private void dataLoaded(ShortcutsData data, IScope scope) {
        loadingStartedFor = null;
        loadedForProject = scope.getProjectId();
        globalShortcuts = data.globalShortcuts;
        userShortcuts = data.userShortcuts;
        createCategoryChildren(data.globalShortcuts, globalShortcutsNode);
        createCategoryChildren(data.projectShortcuts, projectShortcutsNode);
        createCategoryChildren(data.userShortcuts, userShortcutsNode);
        setupFavoritesShortcutNode(favoritesShortcutsNode, data.favoritesShortcuts);
        handleNewPageDisplayed();
    }

    /**
     * Stores the ids of the opened category nodes. Open changes made while restoring state in
     * setupShortcutNode are not saved.
     */
    protected void saveOpenState() {
        if (ignoreOpenChange) {
            return;
        }
        ArrayList<String> data = new ArrayList<String>();
        if (userShortcutsNode != null && userShortcutsNode.isOpened()) {
            data.add("user_shortcuts");
        }
        if (globalShortcutsNode != null && globalShortcutsNode.isOpened()) {
            data.add("global_shortcuts");
        }
        if (projectShortcutsNode != null && projectShortcutsNode.isOpened()) {
            data.add("project_shortcuts");
        }
        if (favoritesShortcutsNode != null && favoritesShortcutsNode.isOpened()) {
            data.add("favorites_shortcuts");
        }
        UICustomizationManager.setData(SHORTCUT_TREE_OPEN_STATE, data);
    }

    /**
     * A null list or null node only ends the loading state of the node, if present. Otherwise each
     * shortcut becomes a child sharing the category's model, using its name and its icon URL for
     * both icon arguments. The whole child list is replaced in one setChildren call. Under the
     * favorites node, space shortcuts also get a SpaceTree.
     */
    protected void createCategoryChildren(List<JSShortcutData> shortcuts, JTreeModelNode categoryNode) {
        if (shortcuts == null || categoryNode == null) {
            if (categoryNode != null) {
                categoryNode.loadingChildrenFinished();
            }
            return;
        }

        List<JTreeModelNode<JSShortcutData>> nodes = new ArrayList<JTreeModelNode<JSShortcutData>>();
        for (JSShortcutData child : shortcuts) {
            String iconUrl = child.icon;
            JTreeModelNode<JSShortcutData> modelNode = new JTreeModelNode<JSShortcutData>(child.name, iconUrl, iconUrl, true, child.name, true, child, null);
            modelNode.setModel(categoryNode.getModel());
            if (categoryNode.equals(favoritesShortcutsNode)) {
                if (NavigationControler.isFavoritesSpace(child)) {
                    SpaceTree spaceTree = new SpaceTree(this, container);
                    spaceTree.setUpSpaceNode(modelNode);
                    spaceTrees.put(modelNode, spaceTree);
                }
            }
            nodes.add(modelNode);
        }
        categoryNode.setChildren(nodes);
        categoryNode.loadingChildrenFinished();
    }

    @SuppressWarnings("unchecked")
    protected void handleSelectionChanged(JTreeModelNode<JSShortcutData> modelNode, boolean newTab) {
        for (SpaceTree spaceTree : spaceTrees.values()) {
            if (spaceTree.handleSelectionChanged(modelNode)) {
                return;
            }
        }
        if (!ignoreSelect && modelNode != null) {
            Object data = modelNode.getData();
            if (data instanceof JSShortcutData) {
                JSShortcutData shortcutData = (JSShortcutData) data;
                NavigationControler.getInstance().navigateToShortcut(shortcutData, newTab);
            } else if (data instanceof IPage) {
                IPage page = (IPage) data;
                if (newTab) {
                    JSUtil.openInNewWindow("/cydevia/#" + page.getUrlHash(), null);
                } else {
                    NavigationControler.getInstance().navigate(page);
                }
            }
        }
    }

    /**
     * Drops every cache and loadedForProject, empties each registered node and shows it as
     * loading, then fetches all categories again through loadAll.
     */
    public void refresh() {
        globalShortcuts = null;
        userShortcuts = null;
        favoritesShortcuts = null;
        loadedForProject = null;
        if (globalShortcutsNode != null) {
            globalShortcutsNode.removeAllChildren();
            globalShortcutsNode.loadingChildrenStarted();
        }
        if (projectShortcutsNode != null) {
            projectShortcutsNode.removeAllChildren();
            projectShortcutsNode.loadingChildrenStarted();
        }
        if (userShortcutsNode != null) {
            userShortcutsNode.removeAllChildren();
            userShortcutsNode.loadingChildrenStarted();
        }
        if (favoritesShortcutsNode != null) {
            favoritesShortcutsNode.removeAllChildren();
            favoritesShortcutsNode.loadingChildrenStarted();
        }
        loadAll();
    }

    /**
     * Clears the global cache. The callback fills only the node and leaves the cache null, so a
     * later setupShortcutNode call will run loadAll.
     */
    public void refreshGlobalShortcuts() {
        globalShortcuts = null;
        if (globalShortcutsNode == null) {
            return;
        }
        portalService.getGlobalShortcuts(new RPCRegisteredCallback<ArrayList<JSShortcutData>>(errorCallback) {
            @Override
            public void callback(ArrayList<JSShortcutData> data) {
                if (!container.isRegisteredWithParents() || globalShortcutsNode == null) {
                    return;
                }
                globalShortcutsNode.loadingChildrenFinished();
                createCategoryChildren(data, globalShortcutsNode);
                handleNewPageDisplayed();
            }
        });
    }

    /**
     * Reloads the project already shown. With no project node it forgets loadedForProject, so the
     * next updateProjectShortcuts call reloads. A load for that project already in flight is
     * skipped by loadProjectShortcuts.
     */
    public void refreshProjectShortcuts() {
        if (projectShortcutsNode == null) {
            loadedForProject = null;
            return;
        }
        if (loadedForProject != null) {
            loadProjectShortcuts(loadedForProject);
        }
    }

    public void refreshUserShortcuts() {
        userShortcuts = null;
        if (userShortcutsNode == null) {
            return;
        }
        portalService.getUserShortcuts(new RPCRegisteredCallback<ArrayList<JSShortcutData>>(errorCallback) {
            @Override
            public void callback(ArrayList<JSShortcutData> data) {
                if (!container.isRegisteredWithParents() || userShortcutsNode == null) {
                    return;
                }
                userShortcutsNode.loadingChildrenFinished();
                createCategoryChildren(data, userShortcutsNode);
                handleNewPageDisplayed();
            }
        });
    }

    /**
     * Clears the favorites cache, or forgets loadedForProject when no favorites node exists,
     * before requesting the favorites again.
     */
    public void refreshFavoritesShortcuts() {
        favoritesShortcuts = null;
        if (favoritesShortcutsNode == null) {
            loadedForProject = null;
            return;
        }

        loadFavoritesShortcuts();
    }

    /**
     * Filter start, change and stop events are each forwarded to every space tree, in the map's
     * iteration order.
     */
    public void handleStartFiltering() {
        Collection<SpaceTree> values = spaceTrees.values();
        for (SpaceTree spaceTree : values) {
            spaceTree.handleStartFiltering();
        }
    }

    public void handleFilterChanged() {
        Collection<SpaceTree> values = spaceTrees.values();
        for (SpaceTree spaceTree : values) {
            spaceTree.handleFilterChanged();
        }
    }

    public void handleStopFiltering() {
        Collection<SpaceTree> values = spaceTrees.values();
        for (SpaceTree spaceTree : values) {
            spaceTree.handleStopFiltering();
        }
    }

}
