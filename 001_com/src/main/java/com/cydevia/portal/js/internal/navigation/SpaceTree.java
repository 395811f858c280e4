/*
 * Manages the lazily loaded children of one wiki-space shortcut node inside a shortcuts tree. When
 * the node is opened, the child loader fetches the space's pages once over RPC, caches them in
 * spaceData and builds one child per page, or a single placeholder when there are too many. Filter
 * events and refresh either rebuild the children from that cache or reset them so the next open
 * reloads. Selecting the placeholder redirects selection to an index-page child, which is created
 * on demand. clearState resets the shared flags whenever a node is attached, refreshed or
 * reloaded, and setUpSpaceNode must run before anything that uses modelNode.
 */
package com.cydevia.portal.js.internal.navigation;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.ui.client.gwt.CydeviaTimer;
import com.cydevia.alm.ui.client.navigation.PortalDataService;
import com.cydevia.alm.ui.client.navigation.PortalDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.portal.internal.shared.navigation.Folder;
import com.cydevia.portal.internal.shared.navigation.JSWikiSpaceNode;
import com.cydevia.portal.internal.shared.navigation.PortalSite;
import com.cydevia.portal.internal.shared.navigation.WikiNavigationHelper;
import com.cydevia.portal.js.internal.navigation.classic.ShortcutsTree;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.IFolder;
import com.cydevia.portal.shared.navigation.INode;
import com.cydevia.portal.shared.navigation.IPage;
import com.cydevia.portal.shared.navigation.IPortalSite;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.JSShortcutData;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Handles the wiki space tree content
 */
public class SpaceTree {
    /**
     * Owning tree; every selection made here goes through it so it can react to the change.
     */
    private ShortcutsTree shortcutsTree;

    private IHTMLJsContainerWidget container;
    private JTreeModelNode modelNode;
    /**
     * Cached RPC result for the space; null means the pages have not been fetched since the last
     * clearState, so createPageNodes must request them.
     */
    private JSWikiSpaceNode spaceData;

    /**
     * Created once per instance. Index pages of the default space sit directly under it, and other
     * spaces get a space folder beneath it.
     */
    private Folder wikiFolder;

    /**
     * Set while a getWikiPages request is pending so that repeated expansions or filter starts do
     * not send duplicate requests; the success and error callbacks clear it.
     */
    private boolean requestSent;
    private boolean onlyDefaultSpace;
    /**
     * Becomes true after the first pagesLoaded; loadOrCreatePageNodeAndSelectIt only searches
     * existing nodes once this is set.
     */
    private boolean spaceNodesCreated;
    /**
     * True only when the last build showed every page. It is false if the filter removed any page
     * or the placeholder replaced them, and the filter handlers use it to skip needless rebuilds.
     */
    private boolean allPagesCreated;

    private final PortalDataServiceAsync portalService = (PortalDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(PortalDataService.class));
    private JTreeModelNode.ChildLoader<INode> childLoader;

    public SpaceTree(ShortcutsTree shortcutsTree, IHTMLJsContainerWidget container) {
        this.shortcutsTree = shortcutsTree;
        this.container = container;
        wikiFolder = WikiNavigationHelper.createWikiFolder();
        // Installed on the model node so that expanding it builds the page nodes. The RPC callback
        // is reached only when pages are fetched; with cached spaceData the nodes are rebuilt
        // synchronously and the callback is not called.
        childLoader = new JTreeModelNode.ChildLoader<INode>() {

            @Override
            public void load(final JTreeModelNode<INode> parent, final RPCCallback callback) {
                createPageNodes(new IJSCallback() {
                    @Override
                    public void callBack() {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }
                });
            }
        };
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public boolean handleSelectionChanged(JTreeModelNode node) {
        // Only the too-many-pages placeholder carries this SpaceTree as its data. Selecting it
        // reuses an existing _index sibling, or adds one, and returns true to mark the selection
        // as handled.
        if (node.getData() == this) {
            JTreeModelNode parent = node.getParent();
            List<JTreeModelNode> children = parent.getChildren();
            JTreeModelNode<INode> indexPageNode = null;
            for (JTreeModelNode child : children) {
                if (isIndexNode(child)) {
                    indexPageNode = child;
                    break;
                }
            }
            if (indexPageNode == null) {
                indexPageNode = createIndexPageNode(parent, getSpaceId());
                parent.addChild(indexPageNode);
            }
            // Selection runs in a later timer tick, outside the current selection-change handling.
            selectNodeLater(indexPageNode);
            return true;
        }
        return false;
    }

    private void selectNodeLater(final JTreeModelNode<INode> indexPageNode) {
        (new CydeviaTimer() {
            @Override
            public void run() {
                shortcutsTree.selectNode(indexPageNode);
            }
        }).schedule(10);
    }

    /**
     * Index pages are recognised by the ID "_index"; non-INode data such as the placeholder never
     * matches.
     */
    private boolean isIndexNode(JTreeModelNode node) {
        Object data = node.getData();
        if (data instanceof INode) {
            INode dataNode = (INode) data;
            return "_index".equals(dataNode.getID());
        }
        return false;
    }

    private void createPageNodes(IJSCallback callback) {
        if (spaceData != null) {
            pagesLoaded(spaceData);
        } else {
            loadPages(callback);
        }
    }

    /**
     * Attaches this tree to the given space node and resets its state.
     */
    public void setUpSpaceNode(JTreeModelNode modelNode) {
        this.modelNode = modelNode;
        clearState();
        modelNode.setChildLoader(childLoader);
    }

    private void clearState() {
        onlyDefaultSpace = false;
        spaceNodesCreated = false;
        allPagesCreated = false;
        spaceData = null;
        requestSent = false;
    }

    /**
     * Marks the node as loading and sends the request only when a navigation context with a scope
     * exists; otherwise the node is put into its error state.
     */
    protected void loadPages(final IJSCallback callback) {
        if (requestSent) {
            return;
        }
        requestSent = true;
        modelNode.loadingChildrenStarted();
        PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
        if (context == null) {
            modelNode.loadingChildrenError();
            return;
        }
        IScope scope = context.getScope();
        if (scope == null) {
            modelNode.loadingChildrenError();
            return;
        }
        modelNode.loadingChildrenStarted();
        modelNode.setOpen(true);
        loadPages2(context, callback);
    }

    /**
     * Requires the model node's data to be a JSShortcutData, because the space name is derived
     * from it.
     */
    private String getSpaceId() {
        return NavigationControler.getFavoriteSpaceName((JSShortcutData) modelNode.getData());
    }

    private void loadPages2(PortalSiteContext context, final IJSCallback callback) {
        portalService.getWikiPages(getSpaceId(), context, new RPCRegisteredCallback<JSWikiSpaceNode>() {
            @Override
            public void callback(JSWikiSpaceNode data) {
                // Responses that arrive after the container has left its parents are dropped and
                // no nodes are built.
                if (!SpaceTree.this.container.isRegisteredWithParents()) {
                    return;
                }
                // Cleared before building so that a later loadPages can send a fresh request.
                requestSent = false;
                pagesLoaded(data);
                if (callback != null) {
                    callback.callBack();
                }
                executeParentCallback(data);
            }

            @Override
            public boolean handleError(Throwable error) {
                if (!SpaceTree.this.container.isRegisteredWithParents()) {
                    return false;
                }
                requestSent = false;
                modelNode.loadingChildrenError();
                return super.handleError(error);
            }
        });
    }

    /**
     * Caches the space before building so the filter handlers can rebuild without another request.
     * allPagesCreated starts true and is lowered when the build is incomplete.
     */
    protected void pagesLoaded(JSWikiSpaceNode space) {
        spaceNodesCreated = true;
        spaceData = space;
        allPagesCreated = true;
        if (!createPageNodes(modelNode, space, space.id)) {
            allPagesCreated = false;
        }
        modelNode.loadingChildrenFinished();
    }

    /**
     * Replaces the parent's children and returns true only when every page got a node. For
     * example, 50 pages with a filter keeping 45 give false, and 45 ≥ 40 produces the placeholder
     * with count 44.
     */
    private boolean createPageNodes(JTreeModelNode<INode> parent, JSWikiSpaceNode space, String spaceId) {
        List<IPage> pages = space.pages;
        List<JTreeModelNode<INode>> nodes = new ArrayList<JTreeModelNode<INode>>();
        WikiNavigationHelper.isDefaultSpace(spaceId);
        boolean result = true;
        if (pages != null) {
            // Fills in missing root folders before any node is built from the pages.
            setRootFolderToPages(pages);
            String filter = modelNode.getModel().getFilter();
            if (filter != null) {
                List<IPage> filteredPages = filterPages(pages, filter);
                // Any page removed by the filter marks the build as incomplete.
                result = pages.size() == filteredPages.size();
                pages = filteredPages;
            }
            // too many pages: show a single placeholder node instead of the page nodes
            if (pages.size() >= 40) {
                int count = pages.size() - 1;
                String text = getTooManyPagesText(count, filter);
                String tooltip = getTooManyPagesTooltip(count, filter);
                nodes.add(new JTreeModelNode(text, null, null, true, tooltip, true, this, "font-style:italic;", null));
                result = false;
            } else {
                createPageNodes2(parent.getModel(), spaceId, pages, nodes);
            }
        }
        // With null pages the parent still gets an empty child list.
        parent.setChildren(nodes);
        return result;
    }

    private IPortalSite getPortalSite() {
        return NavigationControler.getInstance().getCurrentPage().getPortalSite();
    }

    /**
     * Only pages whose site has no root folder receive the current site's one; existing folders
     * are kept. Each page's site must be a PortalSite for the cast.
     */
    private void setRootFolderToPages(List<IPage> pages) {
        IFolder rootFolder = getPortalSite().getRootFolder();
        for (IPage page : pages) {
            PortalSite pageSite = (PortalSite) page.getPortalSite();
            if (pageSite.getRootFolder() == null) {
                pageSite.setRootFolder(rootFolder);
            }
        }
    }

    /**
     * A default-space index page hangs under wikiFolder; any other space gets a fresh space folder
     * on each call.
     */
    private JTreeModelNode<INode> createIndexPageNode(JTreeModelNode<INode> parent, String spaceId) {
        Folder parentFolder;
        if (WikiNavigationHelper.isDefaultSpace(spaceId)) {
            parentFolder = wikiFolder;
        } else {
            parentFolder = WikiNavigationHelper.createSpaceFolder(wikiFolder, spaceId);
        }
        IPage page = WikiNavigationHelper.createIndexPage(spaceId, parentFolder, getPortalSite());
        return createNodeForPage(parent.getModel(), page, Localization.getString("navigation.topic.index"), null);
    }

    private void createPageNodes2(JTreeModel<INode> model, String spaceId, List<IPage> pages, List<JTreeModelNode<INode>> nodes) {
        for (IPage page : pages) {
            String subpath = page.getSubPath();
            // Skips home pages, matched by subpath or by an ID equal to "Home" in any case, and
            // the space's dashboard page.
            if (!WikiTree.isHomePage(subpath) && !page.getID().equalsIgnoreCase("Home") && !WikiTree.isDashboardPage(subpath, spaceId)) {
                nodes.add(createNodeForPage(model, page, page.getTitleOrName(), null));
            }
        }
    }

    /**
     * The count is passed as a string argument; the filtered variant also passes the filter text.
     */
    private String getTooManyPagesText(int size, String filter) {
        if (filter == null) {
            return Localization.getString("navigation.tooManyDocuments", size + "");
        }
        return Localization.getString("navigation.tooManyDocumentsFiltered", size + "", filter);
    }

    private String getTooManyPagesTooltip(int size, String filter) {
        if (filter == null) {
            return Localization.getString("navigation.tooManyDocuments.tooltip", size + "");
        }
        return Localization.getString("navigation.tooManyDocumentsFiltered.tooltip", size + "", filter);
    }

    private List<IPage> filterPages(List<IPage> pages, String filter) {
        List<IPage> filteredPages = new ArrayList<IPage>();
        for (IPage page : pages) {
            String pageName = page.getTitleOrName();
            if (JTreeModelNode.passesFilter(pageName, filter)) {
                filteredPages.add(page);
            }
        }
        return filteredPages;
    }

    /**
     * Tries to select an existing node first. If that fails, it resets the state, reloads the
     * pages and then creates the missing node. The wiki Home and Dashboard paths are ignored, as
     * is any call made before setUpSpaceNode.
     */
    public void loadOrCreatePageNodeAndSelectIt(final IPage newPage) {
        String fullPath = newPage.getFullPath();
        if (modelNode == null) {
            return;
        }
        if ("wiki/Home".equals(fullPath) || "wiki/Dashboard".equals(fullPath)) {
            return;
        }
        if (spaceNodesCreated) {
            if (loadOrCreatePageNodeAndSelectIt2(newPage, false)) {
                return;
            }
        }
        // clearState also clears requestSent, so the loadPages below cannot return early because
        // of an earlier request.
        clearState();
        loadPages(new IJSCallback() {
            @Override
            public void callBack() {
                loadOrCreatePageNodeAndSelectIt2(newPage, true);
            }
        });
    }

    /**
     * A matching favorites shortcut is selected and wins. Otherwise it returns false before the
     * nodes exist, for pages hidden from topics, or when creation is not allowed, and only then
     * appends a new node for the page.
     */
    private boolean loadOrCreatePageNodeAndSelectIt2(IPage newPage, boolean createNodeForNotExistingPage) {
        JTreeModelNode<JSShortcutData> findFavoritesShortcutNode = shortcutsTree.findFavoritesShortcutNode(newPage, false, true);
        if (!spaceNodesCreated || findFavoritesShortcutNode != null) {
            if (findFavoritesShortcutNode != null) {
                shortcutsTree.selectNode(findFavoritesShortcutNode);
                return true;
            }
            return false;
        }
        if (!newPage.isVisibleInTopics()) {
            return false;
        }

        if (!createNodeForNotExistingPage) {
            return false;
        }

        String subPath = newPage.getSubPath();
        if (subPath == null) {
            String fullPath = newPage.getFullPath();
            if (!fullPath.startsWith("wiki/")) {
                return false;
            }
            // With no subpath, the part after "wiki/" is used, so "wiki/Space/Page" gives
            // "Space/Page".
            subPath = fullPath.substring("wiki/".length());
        }
        boolean isSpaceIndexPage = WikiTree.isSpaceIndexPage(newPage);
        int index = subPath.indexOf('/');
        String parent = null;
        String pageName = null;
        // Example: "Space/Page" has index 5, so pageName is "Page"; "Page" has index -1 and is
        // used whole. A space index page leaves pageName null here.
        if (!isSpaceIndexPage && (index <= 0 || index >= subPath.length())) {
            pageName = subPath;
        } else {
            if (isSpaceIndexPage) {
                parent = subPath;
            } else {
                parent = subPath.substring(0, index);
                pageName = subPath.substring(index + 1);
            }
        }
        // Index pages take their own name, which also covers the null pageName left for space
        // index pages.
        if ("_index".equals(newPage.getID())) {
            pageName = newPage.getName();
        }
        String pageLabel = newPage.getTitleOrName();
        Map<String, String> parameters = newPage.getParameters();
        // A pageTitle parameter overrides the label shown in the tree.
        if (parameters != null && parameters.containsKey("pageTitle")) {
            pageLabel = parameters.get("pageTitle");
        }
        // The node is appended after the existing children rather than inserted in order.
        JTreeModelNode<INode> pageNode = createNodeForPage(modelNode.getModel(), newPage, pageName, pageLabel);
        modelNode.addChild(pageNode);
        shortcutsTree.selectNode(pageNode);
        return true;
    }

    /**
     * Replaces one large topic icon with its small counterpart. The label falls back to pageName
     * and also serves as the tooltip.
     */
    private JTreeModelNode<INode> createNodeForPage(JTreeModel<INode> model, IPage page, String pageName, String pageLabel) {
        String iconUrl = page.getIconUrl();
        if ("/cydevia/ria/images/topicIcons/documentsAndWiki.png".equals(iconUrl)) {
            iconUrl = "/cydevia/ria/images/topicIconsSmall/wiki1.png";
        }
        if (pageLabel == null) {
            pageLabel = pageName;
        }
        JTreeModelNode<INode> pageNode = new JTreeModelNode<INode>(pageLabel, iconUrl, iconUrl, true, pageLabel, true, page, null);
        pageNode.setModel(model);
        return pageNode;
    }

    /**
     * Before filtering, an incomplete node set is rebuilt from the cache or requested, so the
     * filter can see every page.
     */
    public void handleStartFiltering() {
        if (modelNode == null) {
            return;
        }
        if (allPagesCreated) {
            return;
        }
        createPageNodes(null);
    }

    /**
     * Rebuilds only when children are loaded, the cache exists and the last build was incomplete;
     * otherwise the tree's own filtering suffices.
     */
    public void handleFilterChanged() {
        if (modelNode == null) {
            return;
        }
        if (!modelNode.hasChildrenLoaded()) {
            return;
        }
        if (spaceData == null) {
            return;
        }
        if (allPagesCreated) {
            return;
        }
        pagesLoaded(spaceData);
    }

    /**
     * If the cache is missing or the node is closed, the children are dropped and the loader is
     * reinstalled so the next expansion rebuilds them; otherwise they are rebuilt from the cache.
     */
    public void handleStopFiltering() {
        if (allPagesCreated) {
            return;
        }
        if (spaceData == null || !modelNode.isOpened()) {
            modelNode.removeAllChildren();
            modelNode.setChildLoader(childLoader);
        } else {
            pagesLoaded(spaceData);
        }
    }

    /**
     * Closes the node, drops its children and reinstalls the loader. If the node was open, it
     * reloads explicitly when it still reports open, or reopens it, which triggers the loader.
     */
    public void refresh() {
        clearState();
        if (modelNode != null) {
            boolean wasOpen = modelNode.isOpened();
            modelNode.setOpen(false);
            modelNode.removeAllChildren();
            modelNode.setChildLoader(childLoader);
            if (wasOpen) {
                if (modelNode.isOpened()) {
                    modelNode.reloadChildren(null);
                } else {
                    modelNode.setOpen(wasOpen);
                }
            } else {
                modelNode.setOpen(wasOpen);
            }
        }
    }

}
