/*
 * Lazily fills the children of one root tree node with folders and pages from an IFolder that
 * subclasses fetch in loadContainerChildren and hand back through a ContainerChildrenLoaded
 * callback. The loaded folder is cached in allNodesData. NodesCreator turns it recursively into
 * model nodes, applies the tree model's filter and folds lists of 40 or more into one replacement
 * node. allNodesCreated records whether every child was built, so filter changes, filter end and
 * page selection can rebuild from the cache instead of requesting again. requestSent lets only one
 * request run at a time, and clearState or refresh drop the cache. setUpRootNode supplies the root
 * node that most entry points need before they act.
 */
package com.cydevia.portal.js.internal.navigation;

import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.portal.internal.shared.navigation.Node;
import com.cydevia.portal.internal.shared.navigation.Page;
import com.cydevia.portal.internal.shared.navigation.PortalSite;
import com.cydevia.portal.js.internal.navigation.classic.TopicsTree;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.IFolder;
import com.cydevia.portal.shared.navigation.INode;
import com.cydevia.portal.shared.navigation.IPage;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractContainersTree {
    /**
     * Data object that marks replacement nodes; isReplacement compares against it by identity.
     */
    private final Object REPLACEMENT = new Object();
    private TopicsTree topicsTree;
    private IHTMLJsContainerWidget container;
    private JTreeModelNode<INode> modelNode;
    private JTreeModelNode.ChildLoader<INode> modelNodeChildLoader;
    /**
     * False whenever a child was filtered out or folded into a replacement node, or while nothing
     * is cached.
     */
    private boolean allNodesCreated;
    private IFolder allNodesData;
    /**
     * True while a request is pending, and cleared by the callback or the error path.
     */
    private boolean requestSent;

    public AbstractContainersTree(@NotNull TopicsTree topicsTree, @NotNull IHTMLJsContainerWidget container) {
        this.topicsTree = topicsTree;
        this.container = container;
        // Default loader, invoked by the tree for the root node; it never opens the node.
        modelNodeChildLoader = new JTreeModelNode.ChildLoader<INode>() {
            public void load(JTreeModelNode<INode> parent, @Nullable RPCCallback callback) {
                loadOrCreateChildNodes(false, callback);
            }
        };
    }

    private void loadOrCreateChildNodes(boolean openNode, @Nullable RPCCallback callback) {
        // Requests from the server when nothing is cached or the cache was already fully built.
        // Otherwise the cached folder is built again and the callback runs at once without a
        // request.
        if (allNodesData == null || allNodesCreated) {
            loadChildNodes(openNode, callback);
        } else {
            allNodesCreated = createChildNodes(modelNode, allNodesData);
            modelNode.loadingChildrenFinished();
            if (callback != null) {
                callback.callback(allNodesData);
            }
        }
    }

    /**
     * Sets up the root node of the tree and a node loader that will be used to
     * load the child nodes of that node.
     *
     * @param modelNode the model node of the root node
     */
    public void setUpRootNode(@NotNull JTreeModelNode<INode> modelNode) {
        this.modelNode = modelNode;
        modelNode.setChildLoader(modelNodeChildLoader);
    }

    private void loadChildNodes(boolean openNode, @Nullable RPCCallback callback) {
        loadChildNodes(modelNode, openNode, callback);
    }

    private void loadChildNodes(@NotNull JTreeModelNode<INode> parentModelNode, boolean openNode, @Nullable RPCCallback parentCallback) {
        // A call made while a request is pending returns here, so its callback is not invoked.
        if (requestSent) {
            return;
        }
        requestSent = true;

        // The root is marked as loading before the request goes out, and opened first when asked.
        parentModelNode.loadingChildrenStarted();

        if (openNode) {
            parentModelNode.setOpen(true);
        }

        loadContainerChildren(parentModelNode, parentCallback);
    }

    /**
     * A folder can be selected only when it has a default page.
     */
    protected boolean isSelectable(@NotNull IFolder folder) {
        if (folder.getDefaultPage() != null) {
            return true;

        } else {
            return false;
        }
    }

    protected abstract void loadContainerChildren(@NotNull final JTreeModelNode<INode> parentModelNode, @Nullable final RPCCallback<IFolder> parentCallback);

    /**
     * Shared result handler for loadContainerChildren; subclasses only turn their result type into
     * an IFolder.
     */
    protected abstract class ContainerChildrenLoaded<T> extends RPCRegisteredCallback<T> {
        private final JTreeModelNode<INode> parentModelNode;
        private final RPCCallback<IFolder> parentCallback;

        ContainerChildrenLoaded(@NotNull JTreeModelNode<INode> parentModelNode, @Nullable RPCCallback<IFolder> parentCallback) {
            super(null);
            this.parentModelNode = parentModelNode;
            this.parentCallback = parentCallback;
        }

        @NotNull
        protected abstract IFolder getFolder(@NotNull T result);

        @Override
        public void callback(T result) {
            IFolder data = getFolder(result);
            // The nodes are built before the caller's callback runs, so that callback can find and
            // select them.
            onDataLoaded(data);
            if (parentCallback != null) {
                parentCallback.callback(data);
            }
        }

        @Override
        public boolean handleError(Throwable error) {
            // The error goes to the base handling only when onError returns true. When the
            // container is detached, false is returned.
            return onError() ? super.handleError(error) : false;
        }

        protected boolean onError() {
            requestSent = false;
            // A detached container gets no tree update, but requestSent is still cleared.
            if (!container.isRegisteredWithParents()) {
                return false;
            }
            modelNode.loadingChildrenError();
            return true;
        }

        protected void onDataLoaded(@NotNull IFolder data) {
            requestSent = false;

            if (!container.isRegisteredWithParents()) {
                return;
            }

            // The data is cached only while the container is registered, so later rebuilds use
            // this folder.
            allNodesData = data;
            allNodesCreated = createChildNodes(parentModelNode, data);
            modelNode.loadingChildrenFinished();
        }
    }

    protected boolean createChildNodes(@NotNull final JTreeModelNode<INode> parentModelNode, @NotNull final IFolder data) {
        NodesCreator creator = new NodesCreator(parentModelNode, data);
        creator.create();
        return creator.allNodesCreated;
    }

    private class NodesCreator {
        @NotNull
        private final JTreeModelNode<INode> parentModelNode;
        private final List<Node> children;
        @NotNull
        private final IPage currentPage;
        @NotNull
        private final PortalSite currentSite;
        @Nullable
        private final String filter;
        @NotNull
        private final ArrayList<JTreeModelNode<INode>> folders = new ArrayList<JTreeModelNode<INode>>();
        @NotNull
        private final ArrayList<JTreeModelNode<INode>> foldersWithMatchingChildren = new ArrayList<JTreeModelNode<INode>>();
        @NotNull
        private final ArrayList<JTreeModelNode<INode>> pages = new ArrayList<JTreeModelNode<INode>>();
        private boolean allNodesCreated = true;
        private boolean toBeShown;
        private final boolean parentPassesFilter;
        @Nullable
        private JTreeModelNode<INode> currentNode;

        public NodesCreator(@NotNull JTreeModelNode<INode> parentModelNode, @NotNull IFolder data) {
            this.parentModelNode = parentModelNode;
            // Unchecked cast of the folder's children to the concrete node type.
            children = (List<Node>) (List) data.getChildren();
            currentPage = NavigationControler.getInstance().getCurrentPage();
            currentSite = (PortalSite) currentPage.getPortalSite();
            filter = parentModelNode.getModel().getFilter();
            // When the parent's own label matches the filter, every child passes.
            parentPassesFilter = passesFilter(parentModelNode.getLabel());
        }

        public void create() {
            // A folder without children sets no child list, and allNodesCreated stays true.
            if (children == null) {
                return;
            }
            for (Node child : children) {
                child.setParent((IFolder) parentModelNode.getData());
                if (child.isFolder()) {
                    createForFolder((IFolder) child);
                } else if (child.isPage()) {
                    createForPage(child);
                }
            }
            setChildNodes();
        }

        /**
         * With 45 children (30 pages and 15 folders), 45 >= 40 folds them. If 5 folders have
         * matching descendants, those 5 are kept plus one replacement counting the other 40. If
         * there were 40 such folders, only the replacement would remain. Below 40, folders come
         * first, then pages.
         */
        private void setChildNodes() {
            ArrayList<JTreeModelNode<INode>> nodes = new ArrayList<JTreeModelNode<INode>>();
            int count = pages.size() + folders.size();
            if (tooManyMatchings(count)) {
                int size = foldersWithMatchingChildren.size();
                if (tooManyMatchings(size)) {
                    nodes.add(createReplacement(getTooManyMatchingsText(count)));
                } else {
                    nodes.addAll(foldersWithMatchingChildren);
                    nodes.add(createReplacement(getTooManyMatchingsText(count - size)));
                }
                addCurrentNode(nodes);

                allNodesCreated = false;
            } else {
                nodes.addAll(folders);
                nodes.addAll(pages);
            }
            parentModelNode.setChildren(nodes);
        }

        /**
         * The current page's node is appended unless it is already in the list (an identity
         * check), so it stays visible inside a folded list.
         */
        private void addCurrentNode(@NotNull ArrayList<JTreeModelNode<INode>> nodes) {
            if (currentNode != null) {
                for (JTreeModelNode<INode> node : nodes) {
                    if (node == currentNode) {
                        return;
                    }
                }
                nodes.add(currentNode);
            }
        }

        private void createForPage(@NotNull Node child) {
            PortalSite portalSite = (PortalSite) child.getPortalSite();
            // Each page's site takes the current page's site information before the node is made.
            portalSite.copyInfoFrom(currentSite);
            Page page = (Page) child;
            JTreeModelNode<INode> pageNode = TopicsTree.createModelNode(parentModelNode, page, true);
            // The current page is tracked only when no filter is active.
            if (filter == null && TopicsTree.isMatching(currentPage, page)) {
                currentNode = pageNode;
            }
            if (!passesFilter(page.getName())) {
                allNodesCreated = false;
            } else {
                // Set only when a filter is active, telling the parent creator that this folder
                // has shown children.
                toBeShown = filter != null;
                pages.add(pageNode);
            }
        }

        private void createForFolder(@NotNull IFolder folder) {
            JTreeModelNode<INode> folderNode = TopicsTree.createModelNode(parentModelNode, folder, isSelectable(folder));
            NodesCreator creator = new NodesCreator(folderNode, folder);
            creator.create();
            // A folder becomes current when a descendant is current or, without a filter, when it
            // matches the current page itself.
            if (creator.currentNode != null || filter == null && TopicsTree.isMatching(currentPage, folder)) {
                currentNode = folderNode;
            }
            allNodesCreated = allNodesCreated && creator.allNodesCreated;
            if (creator.toBeShown) {
                foldersWithMatchingChildren.add(folderNode);
            }
            // A folder is kept when it has shown descendants or passes the filter itself, and
            // otherwise counts as not created.
            if (!creator.toBeShown && !passesFilter(folder.getName())) {
                allNodesCreated = false;
            } else {
                toBeShown = filter != null;
                folders.add(folderNode);
            }
        }

        private boolean passesFilter(@NotNull String name) {
            if (filter == null || parentPassesFilter || JTreeModelNode.passesFilter(name, filter)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns true if the given number of child nodes is too many to show them
     * all; they are then replaced by a single node telling the user so.
     *
     * @param count the number of child nodes
     * @return true if the given number is too many matchings
     */
    protected boolean tooManyMatchings(int count) {
        // Lists of 40 or more children are folded; 39 are shown in full.
        if (count >= 40) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the text of the node that replaces too many child nodes.
     *
     * @param count the number of replaced child nodes
     * @return the text of the replacement node
     */
    @NotNull
    protected String getTooManyMatchingsText(int count) {
        // Uses the root node's label and filter, even when the folded list belongs to a nested
        // folder.
        String label = modelNode.getLabel();
        String filter = modelNode.getModel().getFilter();
        if (isReplacementSelectable()) {
            return (filter == null)
                    ? Localization.getString("navigation.tooManyWithClick", label, "" + count)
                    : Localization.getString("navigation.tooManyMatchingsWithClick", label, "" + count, filter);
        } else {
            return (filter == null)
                    ? Localization.getString("navigation.tooMany", label, "" + count)
                    : Localization.getString("navigation.tooManyMatchings", label, "" + count, filter);
        }
    }

    @NotNull
    private JTreeModelNode createReplacement(@NotNull String text) {
        // Italic node whose data is the REPLACEMENT marker, selectable only if
        // isReplacementSelectable says so.
        return new JTreeModelNode<Object>(text, null, null, isReplacementSelectable(), text, true, REPLACEMENT, "font-style:italic;", null);
    }

    protected final boolean isReplacement(@NotNull JTreeModelNode node) {
        if (node.getData() == REPLACEMENT) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if the replacement for too many matching node should be made
     * selectable.
     *
     * @return true if the replacement for too many matchings should be made
     * selectable
     */
    protected boolean isReplacementSelectable() {
        return false;
    }

    /**
     * Optional event handling for selection changes.
     * @param node the new selected node
     * @return true if this tree handled the selection
     */
    public boolean handleSelectionChanged(@NotNull JTreeModelNode node) {
        return false;
    }

    @NotNull
    final protected IPage getModelNodePage() {
        // Requires the root node's data to be an IFolder.
        return ((IFolder) modelNode.getData()).getDefaultPage();
    }

    /**
     * Returns the topics id of the parent of the given node.
     *
     * @return null if the node is a root node
     */
    @Nullable
    final protected String getParentId(@NotNull JTreeModelNode node) {
        JTreeModelNode parent = node.getParent();
        // Direct children of the root, and the root itself, have no parent id.
        if (parent != null && parent != modelNode) {
            INode parentData = (INode) parent.getData();
            return parentData == null ? null : parentData.getID();
        } else {
            return null;
        }
    }

    /**
     * Loads or creates the node for the given page and selects it.
     *
     * @param newPage the new page to select
     */
    public void loadOrCreatePageNodeAndSelectIt(@NotNull final IPage newPage) {
        if (modelNode == null) {
            return;
        }

        // With no request pending, the cache is dropped so a fresh load follows. A pending request
        // is left alone, and this call's callback is then not run.
        if (!requestSent) {
            clearState();
        }

        loadOrCreateChildNodes(true, new RPCCallback() {
            public void callback(Object data) {
                // If the page cannot be selected and the cached nodes were incomplete, everything
                // is built again from the cache and the selection is tried once more.
                if (!topicsTree.selectPageNode(newPage) && !allNodesCreated && allNodesData != null) {
                    allNodesCreated = createChildNodes(modelNode, allNodesData);
                    topicsTree.selectPageNode(newPage);
                }
            }
        });
    }

    public void handleStartFiltering() {
        // Starting a filter loads the root's children, or builds them from the cache, unless all
        // were already built.
        if (modelNode != null && !allNodesCreated) {
            loadOrCreateChildNodes(false, null);
        }
    }

    public void handleFilterChanged() {
        // Rebuilds only when the root already holds loaded children and the cache is incomplete.
        if (modelNode != null && modelNode.hasChildrenLoaded() && allNodesData != null && !allNodesCreated) {
            allNodesCreated = createChildNodes(modelNode, allNodesData);
        }
    }

    public void handleStopFiltering() {
        if (!allNodesCreated) {
            // An opened root with cached data is built again without the filter. Otherwise its
            // children are removed and the default loader is restored, so a later load starts
            // over.
            if (allNodesData != null && modelNode.isOpened()) {
                allNodesCreated = createChildNodes(modelNode, allNodesData);
            } else {
                modelNode.removeAllChildren();
                modelNode.setChildLoader(modelNodeChildLoader);
            }
        }
    }

    /**
     * Refreshes this tree.
     *
     * @param urlHash the url hash to navigate to once the child nodes of the
     * modelNode are loaded; if it is not null the modelNode is opened. If this
     * is null the modelNode keeps its open state.
     */
    public void refresh(@Nullable final String urlHash) {
        clearState();
        if (modelNode != null) {
            // A urlHash forces the node open. The node is closed and emptied, the new loader is
            // installed, and only then is the open state restored.
            boolean open = urlHash != null ? true : modelNode.isOpened();
            modelNode.setOpen(false);
            modelNode.removeAllChildren();
            setChildLoader(urlHash);
            modelNode.setOpen(open);
        }
    }

    private void setChildLoader(@Nullable final String urlHash) {
        // Wraps the default loader so that, after the caller's callback, each load through it
        // navigates to urlHash when one was given.
        modelNode.setChildLoader(new JTreeModelNode.ChildLoader<INode>() {
            public void load(JTreeModelNode<INode> parent, @Nullable final RPCCallback callback) {
                modelNodeChildLoader.load(parent, new RPCCallback() {
                    public void callback(Object result) {
                        if (callback != null) {
                            callback.callback(result);
                        }
                        if (urlHash != null) {
                            NavigationControler.getInstance().navigate(urlHash);
                        }
                    }
                });
            }
        });
    }

    /**
     * Resets the cache and the pending flag, so the next load goes to the server.
     */
    private void clearState() {
        allNodesCreated = false;
        allNodesData = null;
        requestSent = false;
    }
}
