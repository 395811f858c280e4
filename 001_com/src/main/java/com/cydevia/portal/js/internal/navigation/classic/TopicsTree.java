/*
 * Builds and keeps the topics navigation tree for the current portal site. Topic subtrees for
 * wiki, plans, modules, documents and shortcuts are handed to helper trees, which are created
 * while the site's root folder is walked. When a page is displayed, the tree is rebuilt only for
 * the administration perspective or a changed context. The node for that page is then selected
 * without navigating, or a helper is asked to load it. Selection events become navigation, new
 * windows or helper calls. Filter changes go to every helper in start, change and stop phases, and
 * while filtering a search node with site-search links is added under the root.
 */
package com.cydevia.portal.js.internal.navigation.classic;

import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.api.model.plan.internal.SharedPlanItem;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.portal.internal.shared.navigation.BaselineHelper;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.internal.navigation.AbstractContainersTree;
import com.cydevia.portal.js.internal.navigation.DocumentsTree;
import com.cydevia.portal.js.internal.navigation.PlansTree;
import com.cydevia.portal.js.internal.navigation.WikiTree;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.FontIcon;
import com.cydevia.portal.shared.navigation.IFolder;
import com.cydevia.portal.shared.navigation.INode;
import com.cydevia.portal.shared.navigation.IPage;
import com.cydevia.portal.shared.navigation.IPortalSite;
import com.cydevia.portal.shared.navigation.JSShortcutData;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.util.AsynchUpdateRegistry;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelConfirmSelection;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.tree.TreeFilterInput;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TopicsTree {

    /**
     * Main tree model. Its root node holds the site root folder set by dataChanged, and its filter
     * string drives the filtering phases in handleFilterChanged.
     */
    private final JTreeModel<INode> model;

    /**
     * Reset and recreated at once by setupFavoritesShortcutsNode on every rebuild. It also serves
     * the global, project and user shortcut nodes found in createChildren.
     */
    private ShortcutsTree shortcutsTree;

    private final IHTMLJsContainerWidget container;

    /**
     * Context of the last displayed page, compared with the next one to decide whether the tree
     * must be rebuilt.
     */
    private PortalSiteContext oldContext;

    /**
     * True only inside selectNodeWithoutFiringNavigation, so that handleSelectionChanged ignores
     * the selection event it causes.
     */
    private boolean ignoreSelect;
    /**
     * The helper trees are null unless the matching topic was found in the projects perspective
     * during the last rebuild. Both modulesTree and documentsTree are DocumentsTree instances.
     */
    private WikiTree wikiTree;
    private AbstractContainersTree plansTree;
    private AbstractContainersTree modulesTree;
    private AbstractContainersTree documentsTree;

    /**
     * Filter value from the previous handleFilterChanged call; null means the tree was not being
     * filtered.
     */
    private String currentFilter;
    /**
     * Set during createChildren when work item or test run topics exist in the projects
     * perspective; createSearchChildNodes reads them to decide which search links to offer.
     */
    private boolean hasWorkItemsTopic;
    private boolean hasTestRunsTopic;

    /**
     * The "search for" node added under the root while filtering, or null when none is shown.
     */
    private JTreeModelNode searchNode;

    private final TreeFilterInput filter;

    /**
     * Separate model for the favorites tree; its selection is cleared together with the main one.
     */
    private final JTreeModelConfirmSelection<INode> favoritesModel;

    /**
     * Only stores the collaborators; the tree stays empty until handleNewPageDisplayed calls
     * dataChanged, which is its only caller.
     */
    public TopicsTree(@NotNull JTreeModelConfirmSelection<INode> model, @NotNull JTreeModelConfirmSelection<INode> favorites, @NotNull IHTMLJsContainerWidget container,
            @NotNull final TreeFilterInput filter) {
        this.model = model;
        this.favoritesModel = favorites;
        this.container = container;
        this.filter = filter;
    }

    /**
     * Does nothing while there is no current page. Otherwise it may rebuild, then clears both
     * selections and selects the new page again.
     */
    protected void handleNewPageDisplayed() {
        final IPage newPage = NavigationControler.getInstance().getCurrentPage();
        if (newPage != null) {
            IPortalSite newPortalSite = newPage.getPortalSite();
            PortalSiteContext newContext = newPortalSite.getContext();
            // Administration always rebuilds. In other perspectives, two contexts that
            // equalsExceptDsPath reports as equal keep the existing nodes and their loaded
            // subtrees.
            if ("administration".equals(newContext.getPerspective()) || !newContext.equalsExceptDsPath(oldContext)) {
                dataChanged(newPortalSite.getRootFolder());
            }
            // Both selections are cleared first so that no stale highlight remains when no node
            // for the new page can be found.
            model.clearSelection();
            favoritesModel.clearSelection();
            oldContext = newContext;

            // Favorites pages outside a baseline are selected by the shortcuts tree. All other
            // pages are looked up in the main tree, and the project shortcuts are then refreshed
            // for the page's project.
            if (shortcutsTree.isFavoritesPage(newPage) && !BaselineHelper.isInBaseline()) {
                shortcutsTree.handleNewPageDisplayed();
            } else {
                // selectPageNode returns false when no node in the tree matches, for example a
                // sub-page inside a subtree that has not been loaded; the matching helper then
                // loads and selects it.
                if (!selectPageNode(newPage)) {
                    loadOrCreatePageNodeAndSelectIt(newPage);
                }
                shortcutsTree.updateProjectShortcuts(newContext.getScope().getProjectId());
            }
        }
    }

    /**
     * Causes the tree to update its nodes visibility.
     */
    public void update() {
        // Only the direct children of the root are visited here.
        List<JTreeModelNode<INode>> list = model.getRootNode().getChildren();
        for (Object element : list) {
            @SuppressWarnings("unchecked")
            JTreeModelNode<INode> node = (JTreeModelNode<INode>) element;
            node.updateNodeVisibility();
        }
    }

    /**
     * Created only for node which is sub-page of your expanded selection and is has not been in tree yet.
     * 
     * @param newPage - page to load as node
     */
    private void loadOrCreatePageNodeAndSelectIt(@NotNull IPage newPage) {
        // Wiki pages are recognised by id or path prefix before the path null check. The path
        // prefix is tested only when getPath() is not null.
        if ("wiki".equals(newPage.getID()) || (newPage.getPath() != null && newPage.getPath().startsWith("wiki/"))) {
            if (wikiTree != null) {
                wikiTree.loadOrCreatePageNodeAndSelectIt(newPage);
            }
        } else if (newPage.getPath() != null) {
            String path = newPage.getPath();
            // The checks run in order: wiki id or "wiki/" prefix, then the "modules" and
            // "documents" prefixes (with no slash), then plan pages. A page whose helper is null
            // is left unselected.
            if (path.startsWith("modules")) {
                if (modulesTree != null) {
                    modulesTree.loadOrCreatePageNodeAndSelectIt(newPage);
                }
            } else if (path.startsWith("documents")) {
                if (documentsTree != null) {
                    documentsTree.loadOrCreatePageNodeAndSelectIt(newPage);
                }
            } else if (NavigationControler.isPlan(newPage)) {
                if (plansTree != null) {
                    plansTree.loadOrCreatePageNodeAndSelectIt(newPage);
                }
            }
        }
    }

    /**
     * A node counts as a shortcut when it or its direct parent holds JSShortcutData; nodes two or
     * more levels below a shortcut do not.
     */
    private static boolean isShortcutNode(@NotNull JTreeModelNode<?> node) {
        return node.getData() instanceof JSShortcutData || (node.getParent() != null && (node.getParent().getData() instanceof JSShortcutData));
    }

    /**
     * Climbs parent links to the topmost ancestor. For node, parent P and root R, result starts at
     * P, moves to R, and stops because R has no parent. Returns null only when the node has no
     * parent.
     */
    @Nullable
    JTreeModelNode<INode> getRootNode(@NotNull JTreeModelNode<JSShortcutData> node) {
        JTreeModelNode result = node.getParent();
        while (result != null && result.getParent() != null) {
            result = result.getParent();
        }
        return result;
    }

    /**
     * Returns true when the event was consumed. Search link nodes, whose data is a URL hash
     * string, come first. Then come shortcut nodes, then the ignore flag, then the wiki and plans
     * helpers, and finally ordinary folders and pages.
     */
    protected boolean handleSelectionChanged(final @NotNull JTreeModelNode<?> modelNode, final boolean newTab) {
        if (modelNode.getData() instanceof String) {
            model.setFilter(null);
            NavigationControler.getInstance().navigate((String) modelNode.getData());
            return true;
        } else if (isShortcutNode(modelNode)) {
            if (shortcutsTree != null) {
                shortcutsTree.handleSelectionChanged((JTreeModelNode) modelNode, newTab);
            }
            return true;
        } else if (ignoreSelect) {
            return true;
        } else {
            if (wikiTree != null) {
                if (wikiTree.handleSelectionChanged(modelNode)) {
                    return true;
                }
            }
            if (plansTree != null) {
                if (plansTree.handleSelectionChanged(modelNode)) {
                    return true;
                }
            }
            // Nodes with null data, such as the main search node, fall through and return true
            // without navigating.
            INode node = (INode) modelNode.getData();
            if (node != null) {
                if (node.isFolder()) {
                    IFolder folder = (IFolder) node;
                    IPage defaultPage = folder.getDefaultPage();
                    // A new tab is opened only when the folder has a default page; otherwise the
                    // default page goes to navigate, whose second argument is false for plan pages
                    // and true for all others.
                    if (defaultPage != null && newTab) {
                        JSUtil.openInNewWindow("/cydevia/#" + defaultPage.getUrlHash(), null);
                        return true;
                    }
                    return NavigationControler.getInstance().navigate(defaultPage, !NavigationControler.isPlan(defaultPage));
                } else {
                    IPage page = (IPage) node;
                    if (newTab) {
                        JSUtil.openInNewWindow("/cydevia/#" + page.getUrlHash(), null);
                        return true;
                    }
                    return NavigationControler.getInstance().navigate(page, true);
                }
            }
            return true;
        }
    }

    /**
     * Full rebuild: the filter is cleared, the root gets the new folder, and every helper and
     * topic flag is reset so that only topics of the new site are kept.
     */
    private void dataChanged(@Nullable IFolder rootFolder) {
        model.setFilter(null);
        filter.focus();

        JTreeModelNode<INode> rootNode = model.getRootNode();
        rootNode.removeAllChildren();
        rootNode.setData(rootFolder);
        wikiTree = null;
        plansTree = null;
        modulesTree = null;
        documentsTree = null;
        shortcutsTree = null;
        hasWorkItemsTopic = false;
        hasTestRunsTopic = false;
        // Runs before createChildren, which creates the ShortcutsTree that handleSpecialNode then
        // reuses for the other shortcut nodes.
        setupFavoritesShortcutsNode();
        createChildren(rootNode);
    }

    /**
     * Recursively mirrors the folder's visible children. A folder is selectable only if it has a
     * default page. The list is attached to the parent in a single setChildren call after the
     * loop.
     */
    private void createChildren(@NotNull JTreeModelNode<INode> parentModelNode) {
        IFolder parentFolder = (IFolder) parentModelNode.getData();
        // A null root folder leaves the rebuilt tree empty.
        if (parentFolder == null || parentFolder.getChildren() == null) {
            return;
        }
        List<INode> children = parentFolder.getChildren();
        List<JTreeModelNode<INode>> nodes = new ArrayList<JTreeModelNode<INode>>();
        for (INode child : children) {
            if (!child.isVisibleInTopics()) {
                continue;
            }

            boolean selectable = true;
            IFolder childFolder = null;
            if (child.isFolder()) {
                childFolder = (IFolder) child;
                selectable = (childFolder.getDefaultPage() != null);
            }
            JTreeModelNode<INode> modelNode = createModelNode(parentModelNode, child, selectable);
            Navigator.getInstance().updateNodeFavorite(modelNode, false);
            nodes.add(modelNode);
            final String id = child.getID();
            // In the projects perspective the modules and documents nodes are handed to a helper,
            // and continue skips the recursion, so the helper fills their children. In other
            // perspectives they are built like ordinary folders.
            if ("modules".equals(id)) {
                if (isProjectsPerspective(child)) {
                    if (modulesTree == null) {
                        modulesTree = new DocumentsTree(this, container);
                    }
                    modulesTree.setUpRootNode(modelNode);
                    continue;
                }
            } else if ("documents".equals(id)) {
                if (isProjectsPerspective(child)) {
                    if (documentsTree == null) {
                        documentsTree = new DocumentsTree(this, container);
                    }
                    documentsTree.setUpRootNode(modelNode);
                    modelNode.setLabel(Localization.getString("navigation.liveDocs"));
                    continue;
                }
            } else if ("workitems".equals(id)) {
                if (isProjectsPerspective(child)) {
                    hasWorkItemsTopic = true;
                }
            } else if ("testruns".equals(id)) {
                if (isProjectsPerspective(child)) {
                    hasTestRunsTopic = true;
                }
            }
            // Folders with children recurse. Other non-page leaves go to handleSpecialNode, which
            // acts only on the three shortcut ids.
            if (childFolder != null && childFolder.hasChildren()) {
                createChildren(modelNode);
            } else if (!child.isPage()) {
                handleSpecialNode(modelNode);
            }
            // Wiki and plans are set up after the recursion, so the helper receives a node whose
            // static children are already attached.
            if ("wiki".equals(id)) {
                if (isProjectsPerspective(child)) {
                    if (wikiTree == null) {
                        wikiTree = new WikiTree(this, container);
                    }
                    wikiTree.setUpWikiNode(modelNode);
                }
            } else if ("plans".equals(id)) {
                if (isProjectsPerspective(child)) {
                    if (plansTree == null) {
                        plansTree = new PlansTree(this, container, child.getPortalSite());
                    }
                    plansTree.setUpRootNode(modelNode);
                }
            }
        }
        parentModelNode.setChildren(nodes);
    }

    /**
     * A node other than the modules topic that uses the large modules icon gets the small document
     * icon instead. The new node shares its parent's model.
     */
    @NotNull
    public static JTreeModelNode<INode> createModelNode(@NotNull JTreeModelNode<INode> parentModelNode, @NotNull INode child, boolean selectable) {
        String iconUrl = child.getIconUrl();
        if ("/cydevia/ria/images/topicIcons/modules.png".equals(iconUrl) && !"modules".equals(child.getID())) {
            iconUrl = "/cydevia/ria/images/topicIconsSmall/document.png";
        }
        JTreeModelNode<INode> modelNode = new JTreeModelNode<INode>(child.getTitleOrName(), iconUrl, iconUrl, selectable, child.getName(), true, child, null);
        modelNode.setModel(parentModelNode.getModel());
        return modelNode;
    }

    /**
     * Reads the perspective from the node's portal site context; a missing site or context gives
     * false.
     */
    private static boolean isProjectsPerspective(@NotNull INode child) {
        String perspective = null;
        if (child.getPortalSite() != null) {
            if (child.getPortalSite().getContext() != null) {
                perspective = child.getPortalSite().getContext().getPerspective();
            }
        }
        return ("projects".equals(perspective));
    }

    /**
     * Other ids are left as plain leaves.
     */
    private void handleSpecialNode(@NotNull JTreeModelNode<INode> modelNode) {
        INode node = modelNode.getData();
        final String id = node.getID();
        if ("global_shortcuts".equals(id) || "project_shortcuts".equals(id) || "user_shortcuts".equals(id)) {
            if (shortcutsTree == null) {
                shortcutsTree = new ShortcutsTree(this, container, model, favoritesModel);
            }
            shortcutsTree.setupShortcutNode(modelNode);
        }
    }

    /**
     * dataChanged is reached only from handleNewPageDisplayed after the current page was checked
     * non-null, so getCurrentPage is not null here.
     */
    private void setupFavoritesShortcutsNode() {
        if (shortcutsTree == null) {
            shortcutsTree = new ShortcutsTree(this, container, model, favoritesModel);
        }
        shortcutsTree.setupFavoritesShortcutNode(favoritesModel.getRootNode(), NavigationControler.getInstance().getCurrentPage().getPortalSite()
                .getFavoritesShortcuts());
    }

    /**
     * Searches the tree for the node matching the given page and selects it without firing navigation.
     * If no node matches, the selection is cleared and false is returned.
     * 
     * @param pageToFind - page to find
     */
    public boolean selectPageNode(@NotNull final IPage pageToFind) {
        // The root node itself never matches, because findNodeToSelect rejects it.
        JTreeModelNode<INode> result = model.getRootNode().find(new JTreeModelNode.ISelector<INode>() {
            @Override
            public boolean select(JTreeModelNode<INode> node) {
                return findNodeToSelect(pageToFind, node);
            }
        });
        if (result == null) {
            model.clearSelection();
            return false;
        }
        selectNodeWithoutFiringNavigation(result);
        return true;
    }

    /**
     * A folder matches when its default page matches, when it is the repository folder and its
     * default page has the same plain path, or when its comparison ID equals the page's.
     */
    private boolean findNodeToSelect(@NotNull IPage pageToFind, @NotNull JTreeModelNode<INode> node) {
        Object nodeData = node.getData();
        if (node.equals(model.getRootNode())) {
            return false;
        }
        if (nodeData instanceof INode) {
            INode data = (INode) nodeData;
            if (data instanceof IFolder) {
                IFolder folder = (IFolder) data;
                IPage defaultPage = folder.getDefaultPage();
                if (isMatching(pageToFind, defaultPage)) {
                    return true;
                }
                if ("repository".equals(folder.getID()) && defaultPage != null) {
                    if (pageToFind.getPath().equals(defaultPage.getPath())) {
                        return true;
                    }
                }
                return isMatching(pageToFind, folder);
            } else if (data instanceof IPage) {
                return isMatching(pageToFind, (IPage) data);
            }
        }
        return false;
    }

    /**
     * Equal comparison IDs match; otherwise WikiTree decides whether the two IDs are matching home
     * pages.
     */
    public static boolean isMatching(@NotNull IPage pageToFind, @Nullable IPage currentPage) {
        if (currentPage == null) {
            return false;
        }
        String pageToFindPath = getComparisonID(pageToFind);
        String currentPagePath = getComparisonID(ObjectUtils.notNull(currentPage));

        if (!pageToFindPath.equals(currentPagePath)) {
            return WikiTree.isMatchingHomePages(currentPagePath, pageToFindPath);
        }
        return true;
    }

    public static boolean isMatching(@NotNull IPage pageToFind, @NotNull IFolder folderCurrent) {
        return getComparisonID(pageToFind).equals(getComparisonID(folderCurrent));
    }

    /**
     * A folder whose default page is a plan is compared by that page's ID, so the folder and the
     * plan page line up. Other folders use their path.
     */
    @NotNull
    public static String getComparisonID(@NotNull IFolder folder) {
        IPage defaultPage = folder.getDefaultPage();
        if (NavigationControler.isPlan(defaultPage)) {
            return getComparisonID(defaultPage);
        }
        return folder.getPath();
    }

    /**
     * Plan pages add "/" plus their id parameter, so the same view of different plans stays apart.
     * For example, full path "plans" with id "rel1" gives "plans/rel1"; with no parameters the
     * full path alone is used.
     */
    @NotNull
    public static String getComparisonID(@NotNull IPage page) {
        String path = page.getFullPath();
        String suffix = null;
        if (NavigationControler.isPlan(page)) {
            @SuppressWarnings("unchecked")
            Map<String, String> parameters = page.getParameters();
            if (parameters != null) {
                suffix = "/" + parameters.get("id");
            }
        }
        return suffix == null ? path : (path + suffix);
    }

    /**
     * Skipped for a node that is already selected. The finally block resets the flag even if
     * select throws, so later user selections are not swallowed.
     */
    public void selectNodeWithoutFiringNavigation(@NotNull final JTreeModelNode<INode> node) {
        if (!node.isSelected()) {
            ignoreSelect = true;
            try {
                node.select(false);
                // A selected node hidden by the filter would be invisible, so the filter is
                // cleared before scrolling to it.
                if (node.isFilteredOut()) {
                    model.setFilter(null);
                }
                Navigator.getInstance().scrollToSelected();
            } finally {
                ignoreSelect = false;
            }
        }
    }

    /**
     * Clears the field even when the node was already gone, so the next createSearchNodes starts
     * from nothing.
     */
    private void removeSearchNodes() {
        if (searchNode != null) {
            model.getRootNode().removeChild(searchNode);
        }
        searchNode = null;
    }

    /**
     * Called only when the filter goes from null to a value.
     */
    private void handleStartFiltering() {
        if (wikiTree != null) {
            wikiTree.handleStartFiltering();
        }
        if (plansTree != null) {
            plansTree.handleStartFiltering();
        }
        if (modulesTree != null) {
            modulesTree.handleStartFiltering();
        }
        if (documentsTree != null) {
            documentsTree.handleStartFiltering();
        }
        if (shortcutsTree != null) {
            shortcutsTree.handleStartFiltering();
        }
    }

    /**
     * Rebuilt on every filter change, because each link's URL and the main label carry the current
     * filter text.
     */
    private void createSearchNodes() {
        removeSearchNodes();
        PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
        if (context == null) {
            return;
        }
        List<JTreeModelNode> children = createSearchChildNodes(context);
        if (children.isEmpty()) {
            return;
        }

        // create main "Search for ..." node
        searchNode = createMainSearchNode();
        model.getRootNode().addChild(searchNode);

        searchNode.setChildren(children);
    }

    /**
     * Links depend on the topics found. Work items and test runs need their flags, wiki and
     * documents need a wiki tree (documents also need read permission), and plans need the plans
     * tree. Rich pages are always offered, and attachments only when the config enables them.
     */
    @NotNull
    private List<JTreeModelNode> createSearchChildNodes(@NotNull PortalSiteContext context) {
        List<JTreeModelNode> children = new ArrayList<>();
        if (hasWorkItemsTopic) {
            children.add(createSearchNode(Localization.getString("navigation.searchWorkItems"), "/cydevia/ria/images/details/tracker.gif", createSearchUrl("moreWorkItems",
                    context)));
        }
        if (wikiTree != null) {
            if (Workbench.getInstance().getInitData().canReadDocuments) {
                children.add(createSearchNode(Localization.getString("navigation.searchDocuments"), "/cydevia/ria/images/topicIconsSmall/document.png", createSearchUrl("moreDocuments",
                        context)));
            }

            children.add(createSearchNode(Localization.getString("navigation.searchWikiPages"), "/cydevia/ria/images/topicIconsSmall/wiki1.png", createSearchUrl("moreWiki", context)));
        }
        children.add(createSearchNode(Localization.getString("navigation.searchRichPages"), "/cydevia/ria/images/topicIconsSmall/richpage.png", createSearchUrl("moreRichpages", context)));
        if (plansTree != null) {
            children.add(createSearchNode(Localization.getString("navigation.searchPlans"),
                    SharedPlanItem.getDefaultIconHtml(ClientUiContext.getInstance(), FontIcon.Size.Small), createSearchUrl("morePlans", context)));
        }
        if (hasTestRunsTopic) {
            children.add(createSearchNode(Localization.getString("navigation.searchTestRuns"), "/cydevia/ria/images/details/testruns.png", createSearchUrl("moreTestRuns", context)));
        }
        if (ClientUiContext.getInstance().config().attachmentSearchEnabled()) {
            children.add(createSearchNode(Localization.getString("navigation.searchAttachments"), "/cydevia/ria/images/control/attachmentsScroll.png",
                    createSearchUrl("moreAttachments", context)));
        }
        return children;
    }

    /**
     * Not selectable and carries no data. When filtered, its label shows the filter text escaped
     * and bold instead of the usual highlight.
     */
    @NotNull
    private JTreeModelNode createMainSearchNode() {
        String text = Localization.getString("navigation.searchForIn", model.getFilter());
        String icon = "/cydevia/ria/images/navigator_search.png";
        return new JTreeModelNode(text, icon, icon, false, text, true, null, "font-style:italic;", null) {
            @Override
            protected String getFilteredLabelHtml(int filterIndex, int filterLength) {
                String filterHTML = "<b>" + HTMLBuilder.escape2(model.getFilter()) + "</b>";
                return Localization.getString("navigation.searchForIn", filterHTML);
            }
        };
    }

    /**
     * The LinkedHashMap keeps the type flag before the query. For type "moreWiki" and filter "abc"
     * the parameters are moreWiki=true, then query=abc, scoped to the context's project and
     * baseline.
     */
    @NotNull
    private String createSearchUrl(@NotNull String type, @NotNull PortalSiteContext context) {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put(type, "true");
        parameters.put("query", model.getFilter());
        return PortalService.getPortal().createSiteSearchUrlHash(context.getScope().getProjectId(), context.getBaseline(), parameters);
    }

    /**
     * Selectable, and its data is the URL hash string, which handleSelectionChanged recognises
     * with instanceof String. The filtered label is the plain escaped label, without highlighting.
     */
    @NotNull
    private JTreeModelNode createSearchNode(@NotNull String label, @NotNull String icon, @NotNull String url) {
        return new JTreeModelNode(label, icon, icon, true, label, true, url, "font-style:italic;", null) {
            @Override
            protected String getFilteredLabelHtml(int filterIndex, int filterLength) {
                return HTMLBuilder.escape2(getLabel());
            }

            @Override
            protected int getFilterIndex(String lowerCaseText) {
                // search strings string shall not receive selection style
                return 1;
            }
        };
    }

    /**
     * A non-null filter with a previous filter means change, a non-null filter without one means
     * start, and a null filter means stop. currentFilter is updated last, so the next call sees
     * this one. The search node is added only when administration is not shown.
     */
    public void handleFilterChanged(boolean administrationShown) {
        String newFilter = model.getFilter();
        if (newFilter != null) {
            if (currentFilter != null) {
                handleFilterChanged2();
            } else {
                handleStartFiltering();
            }
            if (!administrationShown) {
                createSearchNodes();
            }
        } else {
            handleStopFiltering();
        }
        currentFilter = newFilter;
    }

    /**
     * Called for each later change while a filter stays active.
     */
    private void handleFilterChanged2() {
        if (wikiTree != null) {
            wikiTree.handleFilterChanged();
        }
        if (plansTree != null) {
            plansTree.handleFilterChanged();
        }
        if (modulesTree != null) {
            modulesTree.handleFilterChanged();
        }
        if (documentsTree != null) {
            documentsTree.handleFilterChanged();
        }
        if (shortcutsTree != null) {
            shortcutsTree.handleFilterChanged();
        }
    }

    /**
     * After the helpers are restored, the search node is removed, and handleNewPageDisplayed
     * selects the current page again in the unfiltered tree.
     */
    private void handleStopFiltering() {
        if (wikiTree != null) {
            wikiTree.handleStopFiltering();
        }
        if (plansTree != null) {
            plansTree.handleStopFiltering();
        }
        if (modulesTree != null) {
            modulesTree.handleStopFiltering();
        }
        if (documentsTree != null) {
            documentsTree.handleStopFiltering();
        }
        if (shortcutsTree != null) {
            shortcutsTree.handleStopFiltering();
        }
        removeSearchNodes();
        handleNewPageDisplayed();
    }

    /**
     * Updates entire tree content
     */
    public void refresh() {
        refreshWikiPages();
        refreshPlans(null);
        refreshModules(null);
        refreshDocuments(null);
        AsynchUpdateRegistry.getInstance().setUpdatesFinishedCallback(new IJSCallback() {
            @Override
            public void callBack() {
                handleNewPageDisplayed();
            }
        });
    }

    /**
     * Only the shortcuts tree keeps open state here; the calls below likewise do nothing when
     * their helper is absent.
     */
    public void saveOpenState() {
        if (shortcutsTree != null) {
            shortcutsTree.saveOpenState();
        }
    }

    public void refreshPlans(@Nullable String urlHash) {
        if (plansTree != null) {
            plansTree.refresh(urlHash);
        }
    }

    public void refreshModules(@Nullable String urlHash) {
        if (modulesTree != null) {
            modulesTree.refresh(urlHash);
        }
    }

    public void refreshDocuments(@Nullable String urlHash) {
        if (documentsTree != null) {
            documentsTree.refresh(urlHash);
        }
    }

    public void refreshGlobalShortcuts() {
        if (shortcutsTree != null) {
            shortcutsTree.refreshGlobalShortcuts();
        }
    }

    public void refreshProjectShortcuts() {
        if (shortcutsTree != null) {
            shortcutsTree.refreshProjectShortcuts();
        }
    }

    public void refreshUserShortcuts() {
        if (shortcutsTree != null) {
            shortcutsTree.refreshUserShortcuts();
        }
    }

    public void refreshFavoritesShortcuts() {
        if (shortcutsTree != null) {
            shortcutsTree.refreshFavoritesShortcuts();
        }
    }

    public void refreshShortcuts() {
        if (shortcutsTree != null) {
            shortcutsTree.refresh();
        }

    }

    /**
     * Updates the Wiki part of the tree only, Favorites is also updated
     */
    public void refreshWikiPages() {
        refreshWikiPages(null);
    }

    /**
     * Without a wiki tree the callback still gets true at once, so a caller waiting on it is not
     * left hanging. Favorites are refreshed in both cases.
     */
    public void refreshWikiPages(RPCCallback<Boolean> wikiTreeLoadingFinished) {
        if (wikiTree != null) {
            wikiTree.refresh(wikiTreeLoadingFinished);
        } else if (wikiTreeLoadingFinished != null) {
            wikiTreeLoadingFinished.callback(true);
        }
        refreshFavoritesShortcuts();
    }

    public static interface SelectionCallback {
        void selected(boolean success);
    }

}
