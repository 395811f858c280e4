/*
 * Builds and maintains the wiki branch of a navigation tree: a lazily loaded subtree whose
 * children are space folder nodes and page nodes, built from spaces and pages fetched over RPC.
 * setUpWikiNode must run first, because it attaches the root node and the child loader that the
 * other methods rely on. Loading, filtering, refreshing and page selection all end in
 * spacesLoaded, which rebuilds the nodes from the fetched list cached in allPagesData. When the
 * result holds only the default space, its pages hang directly under the root node instead of
 * under a space node. The flags that steer these paths are shared state, and clearState resets
 * them together with the cache.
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
import com.cydevia.portal.js.internal.navigation.classic.TopicsTree;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.IFolder;
import com.cydevia.portal.shared.navigation.INode;
import com.cydevia.portal.shared.navigation.IPage;
import com.cydevia.portal.shared.navigation.IPortalSite;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class WikiTree {

    private static final String DASHBOARD_PAGE_NAME = "Dashboard";

    private static final String HOME_PAGE_NAME = "Home";

    public static final String HOME_PAGE_ID = "home";

    private static final String SPACE_INDEX = "SpaceIndex";

    private static final String PARAM_SERVICE = "service";

    private TopicsTree topicsTree;

    private IHTMLJsContainerWidget container;

    private JTreeModelNode<INode> modelNode;

    private PortalDataServiceAsync portalService;

    /**
     * True when the last result held exactly one space and it was the default one; in that case
     * the root's children are page nodes and no space nodes exist.
     */
    private boolean onlyDefaultSpace;

    /**
     * Set by spacesLoaded; lets loadOrCreatePageNodeAndSelectIt search the existing tree before it
     * fetches again.
     */
    private boolean spaceNodesCreated;

    /**
     * Written only in the multi-space branch of spacesLoaded; false when any space lost pages to
     * the filter or was shown as a single placeholder, which tells the filter handlers the tree
     * must be rebuilt.
     */
    private boolean allPagesCreated;

    /**
     * Server result cached after a load, so rebuilds after filter changes need no further RPC;
     * null until the first load and after clearState.
     */
    private List<JSWikiSpaceNode> allPagesData;

    private JTreeModelNode.ChildLoader<INode> childLoader;

    /**
     * Blocks a second RPC while one is in flight; cleared when the response or error arrives, but
     * only if the container is still registered.
     */
    private boolean requestSent;

    /**
     * Parent folder for every space folder; index pages of the default space use it directly.
     */
    private Folder wikiFolder;

    public WikiTree(final TopicsTree topicsTree, final IHTMLJsContainerWidget container) {
        portalService = (PortalDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(PortalDataService.class));
        this.topicsTree = topicsTree;
        this.container = container;
        wikiFolder = WikiNavigationHelper.createWikiFolder();
        // The loader ignores its parent argument and always rebuilds the whole wiki branch; the
        // tree's callback is reached only through the RPC path, because cached data is applied by
        // spacesLoaded without calling it.
        childLoader = new JTreeModelNode.ChildLoader<INode>() {
            @Override
            public void load(final JTreeModelNode<INode> parent, final RPCCallback callback) {
                createSpaceAndPageNodes(new IJSCallback() {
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

    /**
     * Handles a click on the too-many-pages placeholder, whose data is this object. It looks for
     * an index node among its siblings and creates one if none exists, then selects it; returns
     * true only when it handled the node. The space id comes from the parent node's data, or is
     * "_default" when the placeholder sits directly under the root node.
     */
    @SuppressWarnings("rawtypes")
    public boolean handleSelectionChanged(final JTreeModelNode node) {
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
                String spaceId = null;
                if ((parent != null) && (parent != modelNode)) {
                    INode spaceNode = (INode) parent.getData();
                    spaceId = spaceNode.getID();
                } else {
                    spaceId = "_default";
                }
                indexPageNode = createIndexPageNode(parent, spaceId);
                parent.addChild(indexPageNode);
            }
            selectNodeLater(indexPageNode);
            return true;
        }
        return false;
    }

    /**
     * Selects the node 10 ms later on a timer instead of inside the current call.
     */
    private void selectNodeLater(final JTreeModelNode<INode> indexPageNode) {
        new CydeviaTimer() {
            @Override
            public void run() {
                indexPageNode.select(false);
            }
        }.schedule(10);
    }

    /**
     * Recognises index page nodes by the "_index" ID of their data; nodes with non-INode data,
     * such as the placeholder, never match.
     */
    @SuppressWarnings("rawtypes")
    private boolean isIndexNode(final JTreeModelNode node) {
        Object data = node.getData();
        if (data instanceof INode) {
            INode dataNode = (INode) data;
            return "_index".equals(dataNode.getID());
        }
        return false;
    }

    private void createSpaceAndPageNodes(final IJSCallback callback) {
        if (allPagesData != null) {
            spacesLoaded(allPagesData);
        } else {
            loadSpaces(callback);
        }
    }

    /**
     * Installing the loader after clearState makes the new root fetch fresh data on its first open
     * instead of reusing results cached for a previous root.
     */
    public void setUpWikiNode(final JTreeModelNode<INode> modelNode) {
        this.modelNode = modelNode;
        clearState();
        modelNode.setChildLoader(childLoader);
    }

    private void clearState() {
        onlyDefaultSpace = false;
        spaceNodesCreated = false;
        allPagesCreated = false;
        allPagesData = null;
        requestSent = false;
    }

    /**
     * While a request is in flight this returns at once and the second caller's callback is never
     * run.
     */
    protected void loadSpaces(final IJSCallback callback) {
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
        // Opens the root so the fetched children become visible when they arrive.
        modelNode.setOpen(true);
        loadSpaces2(context, callback);
    }

    private void loadSpaces2(final PortalSiteContext context, final IJSCallback callback) {
        portalService.getWikiSpacesAndPages(context, new RPCRegisteredCallback<ArrayList<JSWikiSpaceNode>>() {

            @Override
            public void callback(final ArrayList<JSWikiSpaceNode> data) {
                // A response that arrives after the container has left its parents is dropped, so
                // the nodes of a detached widget are not rebuilt.
                if (!container.isRegisteredWithParents()) {
                    return;
                }
                requestSent = false;
                // Nodes are built before the callback runs, so a callback such as the one in
                // loadOrCreatePageNodeAndSelectIt can find them.
                spacesLoaded(data);
                if (callback != null) {
                    callback.callBack();
                }
                executeParentCallback(data);
            }

            @Override
            public boolean handleError(final Throwable error) {
                if (!container.isRegisteredWithParents()) {
                    return false;
                }
                requestSent = false;
                modelNode.loadingChildrenError();
                return super.handleError(error);
            }
        });
    }

    /**
     * Rebuilds the whole branch from a space list. For [default] the pages go straight under the
     * root with a null space id. For [default, Dev] two space nodes are made, and allPagesCreated
     * stays true only if every space shows all its pages. An empty list takes the multi-space
     * branch and leaves the root with no children. setChildren replaces any existing children.
     */
    protected void spacesLoaded(final List<JSWikiSpaceNode> spaces) {
        onlyDefaultSpace = ((spaces.size() == 1) && WikiNavigationHelper.isDefaultSpace(spaces.get(0).id));
        spaceNodesCreated = true;
        allPagesData = spaces;
        if (!onlyDefaultSpace) {
            List<JTreeModelNode<INode>> nodes = new ArrayList<JTreeModelNode<INode>>();
            allPagesCreated = true;
            for (JSWikiSpaceNode space : spaces) {
                JTreeModelNode<INode> spaceNode = createNodeForSpace(space);
                nodes.add(spaceNode);
                if (!createPageNodes(spaceNode, space, space.id)) {
                    allPagesCreated = false;
                }
            }
            modelNode.setChildren(nodes);
        } else {
            JSWikiSpaceNode space = spaces.get(0);
            createPageNodes(modelNode, space, null);
        }
        modelNode.loadingChildrenFinished();
    }

    /**
     * Fills parent with page nodes and returns true only when every page of the space is shown. A
     * space with null pages gets no children and returns true. Example: 50 pages filtered down to
     * 10 produce 10 nodes, minus home and dashboard pages, and return false because pages were
     * filtered out.
     */
    private boolean createPageNodes(final JTreeModelNode<INode> parent, final JSWikiSpaceNode space,
            final String spaceId) {
        List<IPage> pages = space.pages;
        String spaceTitle = space.title;
        List<JTreeModelNode<INode>> nodes = new ArrayList<JTreeModelNode<INode>>();
        WikiNavigationHelper.isDefaultSpace(spaceId);
        boolean result = true;
        if (pages != null) {
            setRootFolderToPages(pages);
            String filter = modelNode.getModel().getFilter();
            if (filter != null) {
                List<IPage> filteredPages = filterPages(pages, filter);
                result = pages.size() == filteredPages.size();
                pages = filteredPages;
            }
            // too many pages are shown as a single placeholder node instead
            if (pages.size() >= 40) {
                // With 40 pages the count shown in the message is 39.
                int count = pages.size() - 1;
                String text = getTooManyPagesText(count, filter);
                String tooltip = getTooManyPagesTooltip(count, filter);
                // The placeholder's data is this WikiTree, which is how handleSelectionChanged
                // recognises a click on it.
                nodes.add(new JTreeModelNode(text, null, null, true, tooltip, true, this,
                        "font-style:italic;", null));
                result = false;
            } else {
                // The space title is passed in the spaceId slot, and createPageNodes2 uses it for
                // its dashboard check.
                createPageNodes2(parent.getModel(), spaceTitle, pages, nodes);
            }
        }
        parent.setChildren(nodes);
        return result;
    }

    /**
     * Gives each page site without a root folder the root folder of the wiki root node's site;
     * sites that already have one keep it.
     */
    private void setRootFolderToPages(final List<IPage> pages) {
        IPortalSite portalSite = modelNode.getData().getPortalSite();
        IFolder rootFolder = portalSite.getRootFolder();
        for (IPage page : pages) {
            PortalSite pageSite = (PortalSite) page.getPortalSite();
            if (pageSite.getRootFolder() == null) {
                pageSite.setRootFolder(rootFolder);
            }
        }
    }

    /**
     * Index pages of the default space sit in wikiFolder; any other space gets a new folder under
     * wikiFolder, titled with the label of the parent node. The node label is the localized index
     * title.
     */
    private JTreeModelNode<INode> createIndexPageNode(final JTreeModelNode<INode> parent, final String spaceId) {
        Folder parentFolder;
        if (WikiNavigationHelper.isDefaultSpace(spaceId)) {
            parentFolder = wikiFolder;
        } else {
            parentFolder = WikiNavigationHelper.createSpaceFolder(wikiFolder, spaceId);
            parentFolder.setTitle(parent.getLabel());
        }
        IPortalSite portalSite = modelNode.getData().getPortalSite();
        IPage page = WikiNavigationHelper.createIndexPage(spaceId, parentFolder, portalSite);
        return createNodeForPage(parent.getModel(), page, Localization.getString("navigation.topic.index"), null);
    }

    /**
     * Skips pages whose subpath ends in Home, pages whose ID equals Home ignoring case, and
     * dashboard pages; the order of the pages is kept. For example, "Docs/Home" is skipped but
     * "Homepage" is kept.
     */
    private void createPageNodes2(final JTreeModel<INode> model, final String spaceId, final List<IPage> pages,
            final List<JTreeModelNode<INode>> nodes) {
        for (IPage page : pages) {
            String subpath = page.getSubPath();
            if (!isHomePage(subpath) && !page.getID().equalsIgnoreCase(HOME_PAGE_NAME)
                    && !isDashboardPage(subpath, spaceId)) {
                nodes.add(createNodeForPage(model, page, page.getTitleOrName(), null));
            }
        }
    }

    /**
     * True only for the exact shortcut "home" together with a current path whose last component is
     * "Home"; both comparisons are case-sensitive.
     */
    public static boolean isMatchingHomePages(@NotNull final String shortcutPath, @NotNull final String currentPagePath) {
        if (HOME_PAGE_ID.equals(shortcutPath) && isHomePage(currentPagePath)) {
            return true;
        }
        return false;
    }

    public static boolean isHomePage(final String subpath) {
        return isLastComponentOfSubpath(subpath, HOME_PAGE_NAME);
    }

    public static String getHomePageTitle() {
        return Localization.getString("navigation.topic.home");
    }

    /**
     * A Dashboard page counts only in the default space; "Dev/Dashboard" in a space with id Dev
     * returns false.
     */
    public static boolean isDashboardPage(final String subpath, final String spaceId) {
        if (WikiNavigationHelper.isDefaultSpace(spaceId) && isLastComponentOfSubpath(subpath, DASHBOARD_PAGE_NAME)) {
            return true;
        }
        return false;
    }

    /**
     * Examples: "Home" and "a/b/Home" match "Home"; "MyHome" does not, because the match must be
     * whole or follow a slash; null never matches.
     */
    public static boolean isLastComponentOfSubpath(final String subpath, final String lastComponent) {
        if (subpath == null) {
            return false;
        }
        if (subpath.equals(lastComponent) || subpath.endsWith("/" + lastComponent)) {
            return true;
        }
        return false;
    }

    /**
     * The count is passed as a string argument; the filtered messages also receive the filter
     * text.
     */
    private String getTooManyPagesText(final int size, final String filter) {
        if (filter == null) {
            return Localization.getString("navigation.tooManyDocuments", size + "");
        }
        return Localization.getString("navigation.tooManyDocumentsFiltered", size + "", filter);
    }

    private String getTooManyPagesTooltip(final int size, final String filter) {
        if (filter == null) {
            return Localization.getString("navigation.tooManyDocuments.tooltip", size + "");
        }
        return Localization.getString("navigation.tooManyDocumentsFiltered.tooltip", size + "", filter);
    }

    /**
     * Matches each page's title or name against the tree's filter rule and keeps the original
     * order.
     */
    private List<IPage> filterPages(final List<IPage> pages, final String filter) {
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
     * Calls made before setUpWikiNode are ignored, as are the wiki Home and Dashboard pages. First
     * it tries the built tree without creating nodes; if that returns false, it drops the cache,
     * fetches again and retries, this time allowing a node to be created for the page.
     */
    public void loadOrCreatePageNodeAndSelectIt(final IPage page) {
        String fullPath = page.getFullPath();
        if ((modelNode == null) || "wiki/Home".equals(fullPath) || "wiki/Dashboard".equals(fullPath)) {
            return;
        }
        if (spaceNodesCreated && loadOrCreatePageNodeAndSelectIt2(page, false)) {
            return;
        }
        clearState();
        loadSpaces(new IJSCallback() {
            @Override
            public void callBack() {
                loadOrCreatePageNodeAndSelectIt2(page, true);
            }
        });
    }

    /**
     * Splits the page's subpath into space and page name. "Dev/Intro" gives space Dev and page
     * Intro; "Intro" gives "_default" and Intro; "/x" gives index 0 and so also lands in the
     * default space. A space index page uses the whole subpath as its space id and no page name.
     * Returns false when the tree already selected the page, or when it has no subpath and its
     * full path lies outside "wiki/".
     */
    private boolean loadOrCreatePageNodeAndSelectIt2(final IPage page, final boolean createNodeForNotExistingPage) {
        if (topicsTree.selectPageNode(page)) {
            return false;
        }
        String subPath = page.getSubPath();
        if (subPath == null) {
            String fullPath = page.getFullPath();
            if (!fullPath.startsWith("wiki/")) {
                return false;
            }
            // For example, the full path "wiki/Dev/Intro" gives the subpath "Dev/Intro".
            subPath = fullPath.substring("wiki/".length());
        }
        boolean isSpaceIndexPage = isSpaceIndexPage(page);
        int index = subPath.indexOf('/');
        String spaceId = null;
        String pageName = null;
        if (isSpaceIndexPage || ((index > 0) && (index < subPath.length()))) {
            if (isSpaceIndexPage) {
                spaceId = subPath;
            } else {
                spaceId = subPath.substring(0, index);
                pageName = subPath.substring(index + 1);
            }
        } else {
            spaceId = "_default";
            pageName = subPath;
        }
        // For an index page the node is named from the page itself rather than from its path.
        if ("_index".equals(page.getID())) {
            pageName = page.getName();
        }
        return loadOrCreatePageNodeAndSelectIt3(page, spaceId, pageName, isSpaceIndexPage, createNodeForNotExistingPage);
    }

    /**
     * Chooses the parent node and may grow the tree. If the tree holds only the default space and
     * another space is asked for, that space is appended to the cache and the whole tree is
     * rebuilt with space nodes. In a multi-space tree a missing space is created with its id as
     * title and an index child, but only for pages visible in topics. Returns true even when no
     * node was added.
     */
    private boolean loadOrCreatePageNodeAndSelectIt3(final IPage page, final String spaceId, final String pageName,
            final boolean isSpaceIndexPage, final boolean createNodeForNotExistingPage) {
        JTreeModelNode parent;
        if (onlyDefaultSpace && WikiNavigationHelper.isDefaultSpace(spaceId)) {
            parent = modelNode;
        } else {
            parent = findSpaceNode(spaceId);
            if ((parent == null)) {
                if (onlyDefaultSpace) {
                    JSWikiSpaceNode space = new JSWikiSpaceNode();
                    space.id = spaceId;
                    allPagesData.add(space);
                    // The rebuild now sees two spaces, so it replaces the root's page children
                    // with space nodes.
                    spacesLoaded(allPagesData);
                    if (topicsTree.selectPageNode(page)) {
                        return true;
                    }
                    parent = findSpaceNode(spaceId);
                } else {
                    if (page.isVisibleInTopics()) {
                        JSWikiSpaceNode space = new JSWikiSpaceNode();
                        space.id = spaceId;
                        space.title = spaceId;
                        parent = createNodeForSpace(space);
                        modelNode.addChild(parent);
                        parent.addChild(createIndexPageNode(parent, spaceId));
                    }
                }
            }
        }
        if ((parent != null) && isSpaceIndexPage) {
            topicsTree.selectNodeWithoutFiringNavigation(parent);
            return true;
        }
        if ((parent != null) && page.isVisibleInTopics() && createNodeForNotExistingPage) {
            String pageLabel = page.getTitleOrName();
            Map<String, String> parameters = page.getParameters();
            if (parameters != null) {
                // A "pageTitle" parameter overrides the page's own title or name as the label.
                if (parameters.containsKey("pageTitle")) {
                    pageLabel = parameters.get("pageTitle");
                }
            }
            JTreeModelNode<INode> pageNode = createNodeForPage(parent.getModel(), page, pageName, pageLabel);
            parent.addChild(pageNode);
            topicsTree.selectNodeWithoutFiringNavigation(pageNode);
        }
        return true;
    }

    /**
     * A page counts as a space index when its "service" parameter equals "SpaceIndex"; a null
     * parameter map gives false.
     */
    public static boolean isSpaceIndexPage(final IPage page) {
        Map<String, String> parameters = page.getParameters();
        if (parameters == null) {
            return false;
        }
        return (SPACE_INDEX.equals(parameters.get(PARAM_SERVICE)));
    }

    /**
     * Builds the subpath from the space and page name, for example "Dev/Intro", or just "Intro" in
     * the default space. It takes a customized page from the root's page and gives Home and
     * Dashboard pages localized labels.
     */
    private JTreeModelNode<INode> createNodeForPage(final JTreeModel<INode> model, final String spaceId,
            final String pageName) {
        String subPath = pageName;
        if (!WikiNavigationHelper.isDefaultSpace(spaceId)) {
            subPath = spaceId + "/" + subPath;
        }
        IPage navigationPage = (IPage) modelNode.getData();
        IPage customizedPage = navigationPage.getCustomizedPage(subPath, null, null);
        String pageLabel = null;
        if (isHomePage(subPath)) {
            pageLabel = getHomePageTitle();
        }
        if (isDashboardPage(subPath, spaceId)) {
            pageLabel = Localization.getString("navigation.topic.dashboard");
        }
        return createNodeForPage(model, customizedPage, pageName, pageLabel);
    }

    private JTreeModelNode<INode> createNodeForPage(final JTreeModel<INode> model, final IPage page,
            final String pageName, final String pageLabel) {
        String iconUrl = page.getIconUrl();
        // The large documents-and-wiki icon is swapped for the small wiki icon so that it fits a
        // tree row.
        if ("/cydevia/ria/images/topicIcons/documentsAndWiki.png".equals(iconUrl)) {
            iconUrl = "/cydevia/ria/images/topicIconsSmall/wiki1.png";
        }
        String label;
        // The label falls back to the page name and also serves as the tooltip.
        if (pageLabel == null) {
            label = pageName;
        } else {
            label = pageLabel;
        }
        JTreeModelNode<INode> pageNode =
                new JTreeModelNode<INode>(label, iconUrl, iconUrl, true, label, true, page, null);
        pageNode.setModel(model);
        return pageNode;
    }

    /**
     * The space's own page is used when present; otherwise it is the customized Home page of the
     * space, for example "Dev/Home", or "Home" for the default space or a null id. The node's data
     * is a Folder carrying the space id, which findSpaceNode matches against later.
     */
    private JTreeModelNode createNodeForSpace(final JSWikiSpaceNode space) {
        String name = space.title;
        IPage navigationPage = (IPage) modelNode.getData();
        String subPath = HOME_PAGE_NAME;
        if ((space.id != null) && !WikiNavigationHelper.isDefaultSpace(space.id)) {
            subPath = space.id + "/" + subPath;
        }
        IPage spaceHomePage =
                space.spacePage == null ? navigationPage.getCustomizedPage(subPath, null, null) : space.spacePage;
        spaceHomePage.setSpaceTitle(name);
        Folder spaceFolder =
                new Folder(space.id, null, name, null, navigationPage.getInaccesibleMsg(), true, spaceHomePage);
        spaceFolder.setTitle(space.title);
        spaceFolder.setPortalSite(spaceHomePage.getPortalSite());
        spaceFolder.setParent(wikiFolder);
        JTreeModelNode<INode> spaceNode =
                new JTreeModelNode<INode>(name, "/cydevia/ria/images/topicIcons/space.png",
                        "/cydevia/ria/images/topicIcons/space.png", true, name, true, spaceFolder, null);
        spaceNode.setModel(modelNode.getModel());
        return spaceNode;
    }

    /**
     * Linear search of the root's direct children by data ID; id must not be null. When the tree
     * holds only the default space, these children are page nodes, so a page ID can match here.
     */
    private JTreeModelNode findSpaceNode(final String id) {
        List<JTreeModelNode<INode>> children = modelNode.getChildren();
        for (JTreeModelNode<INode> childNode : children) {
            INode data = childNode.getData();
            if (id.equals(data.getID())) {
                return childNode;
            }
        }
        return null;
    }

    /**
     * Before filtering starts, builds every node from the cache or over RPC, so pages that were
     * hidden can be matched.
     */
    public void handleStartFiltering() {
        if ((modelNode != null) && !allPagesCreated) {
            createSpaceAndPageNodes(null);
        }
    }

    public void handleFilterChanged() {
        // Rebuilds from the cache with the new filter only when children were already loaded and
        // something was hidden; without a cache, nothing is fetched here.
        if ((modelNode != null) && modelNode.hasChildrenLoaded() && (allPagesData != null) && !allPagesCreated) {
            spacesLoaded(allPagesData);
        }
    }

    public void handleStopFiltering() {
        // If pages were hidden, an open root with cached data is rebuilt unfiltered; otherwise its
        // children are removed and the loader is reinstalled so they load on the next open.
        if (!allPagesCreated) {
            if ((allPagesData != null) && modelNode.isOpened()) {
                spacesLoaded(allPagesData);
            } else {
                modelNode.removeAllChildren();
                modelNode.setChildLoader(childLoader);
            }
        }
    }

    public void refresh() {
        refresh(null);
    }

    /**
     * Drops the cache, closes and empties the root and reinstalls the loader. If the root was open
     * it is reopened, which runs the loader again, or its children are reloaded if it stayed open.
     * Without a root node the callback receives true at once.
     */
    public void refresh(final RPCCallback<Boolean> callback) {
        clearState();
        if (modelNode != null) {
            boolean wasOpen = modelNode.isOpened();
            modelNode.setOpen(false);
            modelNode.removeAllChildren();
            modelNode.setChildLoader(childLoader);
            if (wasOpen) {
                if (modelNode.isOpened()) {
                    modelNode.reloadChildren(callback);
                } else {
                    modelNode.setOpen(wasOpen, callback);
                }
            } else {
                modelNode.setOpen(wasOpen, callback);
            }
        } else {
            if (callback != null) {
                callback.callback(true);
            }
        }
    }

}
