/*
 * Shows a work item query as a tree table: a tree query goes to the service, and the returned
 * WITreeNode hierarchy is turned into JTreeModelNode rows. Every fetched IJSUIObject is cached by
 * URI in loadedData, and rows get their RowData from that cache either at once or later, when the
 * model's data loader or child loader asks. The treeNodesCount and visibleCount counters are reset
 * before each build pass and cap how many new nodes get data immediately. Root nodes past that cap
 * wait in remainingRootNodes until loadNodesData2 builds them. A tree query flows updateTable,
 * doQuery, doQuery2, queryForTree, then dataLoaded.
 */
package com.cydevia.alm.tracker.web.js.internal.treetable;

import com.cydevia.alm.shared.tracker.decorators.Decorator;
import com.cydevia.alm.shared.tracker.linking.LinkingDecorator;
import com.cydevia.alm.shared.tracker.sidebar.SidebarPanelContext;
import com.cydevia.alm.shared.tracker.sidebar.variant.impl.VariantConstants;
import com.cydevia.alm.shared.tracker.sidebar.variant.impl.VariantPanel;
import com.cydevia.alm.tracker.web.internal.shared.JSTypeOption;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.tree.WITreeData;
import com.cydevia.alm.tracker.web.internal.shared.tree.WITreeNode;
import com.cydevia.alm.tracker.web.internal.shared.tree.WITreeQuery;
import com.cydevia.alm.tracker.web.js.internal.sidebar.SidebarPanelBridge;
import com.cydevia.alm.tracker.web.js.internal.sidebar.TrackerSidebarPanelContextImpl;
import com.cydevia.alm.tracker.web.js.internal.treeedit.TreeeditTreeManager;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.shared.HTMLValue;
import com.cydevia.portal.js.viewers.treetable.QueryTableActionDelegate;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSRevision;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableColumn;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableSortColumn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Viewer for module structure query
 * On User UI calls service to load one more level of data every time user expands node (limits things)
 */
public class TrackerTree extends TrackerTable implements TreeeditTreeManager.ITrackerTree<RowData> {

    /**
     * Fixed element ids for the tree body and its header, returned by getStaticId and
     * getHeaderStaticId.
     */
    private static final String UI_TREE_TABLE = "_ui_tree_table";

    private static final String UI_TREE_TABLE_HEADER = "_ui_tree_table_header";

    /**
     * Set by updateTable(WITreeQuery, boolean); doQuery2 rewrites its sorting and query fields in
     * place before each request, and tree-mode code reads it without a null check, so it must be
     * set before any tree-mode query.
     */
    private WITreeQuery actualTreeQuery;

    /**
     * Keyed by URI, and for work items with a revision also by "uri%revision"; cleared before
     * every new query or refresh, and instancesUpdated evicts entries so they are fetched again.
     */
    private Map<String, IJSUIObject> loadedData = new HashMap<String, IJSUIObject>();

    /**
     * Nodes created in the current build pass; it is compared with visibleCount to decide whether
     * a new node gets its RowData right away, and is reset to 0 at the start of each pass.
     */
    private int treeNodesCount;

    private int visibleCount;

    /**
     * Root nodes that did not fit under the visible-row budget, keyed by URI; loadNodesData2
     * removes each one when it builds its model node, so each is built once.
     */
    private HashMap<String, WITreeNode> remainingRootNodes;

    /**
     * Holds the node most recently built by createDynamicChildNode; the parameter of the same name
     * in createOrUpdateModelNode shadows it.
     */
    private JTreeModelNode<RowData> modelNode;

    private QueryTableActionDelegate<RowData> actionDelegate;

    /**
     * Set to true after the soft-limit prompt so the repeated query asks for the tree anyway;
     * reset to false as soon as a response carries tree nodes.
     */
    private boolean displayAnyway;

    /**
     * The user's answer to the soft-limit confirmation, sent with every following tree query.
     */
    private boolean acceptSoftLimit;

    private TreeeditTreeManager treeManager;

    /**
     * While true, each loadNodesData2 call adds one to waitingForDynamicLoadFinishAfterSelect; it
     * is cleared 500 ms after a selection in which every selected node has data.
     */
    private boolean waitingForDynamicLoadStartAfterSelect;

    /**
     * Loads still outstanding that began during the wait above; nodeDataLoaded counts it down and
     * scrolls to the selection when the last one arrives.
     */
    private int waitingForDynamicLoadFinishAfterSelect;

    /**
     * URI still to be selected; select stores it, and lazyAddRemainingRows2 tries again after the
     * inherited step succeeds and then clears it.
     */
    private String selectUri;

    /**
     * Last tree response, which usesOutlineNumbering reads.
     */
    private WITreeData lastData;

    /**
     * One decoration listener serves both the sidebar bridge and the optional default decorator,
     * so a change from either re-renders the affected rows; the view starts in tree mode and
     * clears its selection wait through the node selection listener.
     */
    public TrackerTree(SidebarPanelBridge sidebarBridge, LinkingDecorator defaultDecorator) {
        super(sidebarBridge);
        table.setDecorator(sidebarBridge);

        Decorator.DecorationListener decorationListener = new Decorator.DecorationListener() {
            @Override
            public void decorationChanged(@Nullable Set<String> uris) {
                reRenderTable(uris);
            }
        };
        sidebarBridge.addDecorationListener(decorationListener);

        if (defaultDecorator != null) {
            table.setDefaultDecorator(defaultDecorator);
            defaultDecorator.addDecorationListener(decorationListener);
        }

        setTreeMode(true);
        treeManager = new TreeeditTreeManager(this, model, false);

        actionDelegate = new QueryTableActionDelegate<RowData>(this);
        model.addModelListener(new JTreeModel.DefaultTreeModelListener<RowData>() {
            @Override
            public void nodesSelected(Set<JTreeModelNode<RowData>> nodes) {
                handleNodesSelected(nodes);
            }
        });
    }

    /**
     * A null URI set means everything may have changed, so the header and all rows are
     * re-rendered; otherwise only the nodes matching the given URIs fire a data change.
     */
    protected void reRenderTable(Set<String> uris) {
        if (uris == null) {
            table.reRenderHeader();
            table.reRenderRows();
            return;
        }
        List<JTreeModelNode<RowData>> nodes = getNodesForURIs(uris);
        for (JTreeModelNode<RowData> node : nodes) {
            model.fireNodeDataChanged(node);
        }
    }

    @Override
    public String getHeaderStaticId() {
        return UI_TREE_TABLE_HEADER;
    }

    @Override
    public String getStaticId() {
        return UI_TREE_TABLE;
    }

    /**
     * Tree mode prints the tree query; table mode prints the plain query string inherited from
     * TrackerTable.
     */
    @Override
    public void executePrintAction() {
        if (table.isTreeMode()) {
            actionDelegate.printTrackerTreeStyle(actualTreeQuery);
        } else {
            actionDelegate.printTrackerTableStyle(actualQuery);
        }
    }

    @Override
    public void executeExportAction() {
        if (table.isTreeMode()) {
            actionDelegate.export(actualTreeQuery);
        } else {
            actionDelegate.export(actualQuery);
        }
    }

    /**
     * A plain string query switches to flat table mode and drops the cached items so that stale
     * rows are not reused.
     */
    @Override
    public void updateTable(String query) {
        loadedData.clear();
        actualQuery = query;
        setTreeMode(false);
        doQuery();
    }

    /**
     * The query string and revision are copied into the inherited fields so the table-mode paths
     * and print/export still see them; dataLoaded also calls this to repeat the query after the
     * soft-limit prompt.
     */
    public void updateTable(WITreeQuery query, boolean isTreeMode) {
        loadedData.clear();
        this.setTreeMode(isTreeMode);
        this.actualTreeQuery = query;
        this.actualQuery = this.actualTreeQuery.query;
        this.revision = this.actualTreeQuery.revision;
        doQuery();
    }

    @Override
    public void refreshTable() {
        loadedData.clear();
        super.refreshTable();
    }

    /**
     * In tree mode fieldIds stays null while the columns are dirty, and dataLoaded then applies
     * the response's default columns. The variant sidebar always merges its default sorting with
     * the user's sorting; other sidebars send a null sorting while it is dirty, so the response's
     * default sorting is used. Prioritization and variant sidebars with dirty columns take the
     * forced-columns request instead.
     */
    @Override
    protected void doQuery2() {
        loadedData.clear();
        if (!treeMode) {
            super.doQuery2();
            return;
        }
        boolean isPrioritizationSidebar = sidebar != null && sidebar.isPrioritizationSidebar();
        boolean isVariantsSidebar = sidebar != null && sidebar.isVariantSidebar();
        forceSidebarColumns();
        ArrayList<String> fieldIds = tableColumnsDirty ? null : getFieldIds();
        String sorting = isVariantsSidebar
                ? mergeSortingParameteres(VariantPanel.DEFAULT_SORTING, getSortingString())
                : getSortingString();
        actualTreeQuery.sorting = tableSortingDirty && !isVariantsSidebar ? null : sorting;
        actualTreeQuery.query = dropHeadings(actualTreeQuery.query);
        actualTreeQuery.queryWithoutType = dropHeadings(actualTreeQuery.queryWithoutType);
        if ((isPrioritizationSidebar || isVariantsSidebar) && tableColumnsDirty) {
            queryForTreeWithForcedColumns(fieldIds);
        } else {
            queryForTree(fieldIds);
        }
    }

    /**
     * Appends each space-separated token of sort2 that result does not already contain as a
     * substring, keeping sort1 first: "a b" merged with "b c" gives "a b c". Empty tokens from
     * doubled spaces are always contained, so they are skipped.
     */
    @NotNull
    private String mergeSortingParameteres(
            @NotNull String sort1,
            @NotNull String sort2) {
        String result = sort1;
        for (String key : sort2.split(" ")) {
            if (!result.contains(key)) {
                result = result + " " + key;
            }
        }
        return result;
    }

    /**
     * Same request as queryForTree plus the sidebar's forced columns and sorting; it is reached
     * only when sidebar is non-null. A response that arrives after the widget was removed from its
     * parents is ignored.
     */
    private void queryForTreeWithForcedColumns(ArrayList<String> fieldIds) {
        service.queryForTreeWithForcedColumns(
                scope,
                actualTreeQuery,
                fieldIds,
                null,
                getVisibleRowsCount(),
                true,
                displayAnyway,
                acceptSoftLimit,
                null,
                sidebar.getForcedTableColumns(),
                sidebar.getForcedSortingColumns(),
                new RPCWidgetCallback<WITreeData>(null, rpcFakeWidget, true) {
                    @Override
                    public void callback(WITreeData data) {
                        if (!TrackerTree.this.isRegisteredWithParents()) {
                            return;
                        }
                        dataLoaded(data);
                    }
                });
    }

    /**
     * The variant sidebar needs VARIATION_TYPE for renderFeatureTypeIcon, so it is added to an
     * explicit field list when missing; a null list is left alone.
     */
    private void queryForTree(ArrayList<String> fieldIds) {
        if (fieldIds != null
                && sidebar != null
                && sidebar.isVariantSidebar()
                && !fieldIds.contains(VariantConstants.VARIATION_TYPE)) {
            fieldIds.add(VariantConstants.VARIATION_TYPE);
        }
        service.queryForTree(
                scope,
                actualTreeQuery,
                fieldIds,
                null,
                getVisibleRowsCount(),
                true,
                displayAnyway,
                acceptSoftLimit,
                null,
                new RPCWidgetCallback<WITreeData>(null, rpcFakeWidget, true) {
                    @Override
                    public void callback(WITreeData data) {
                        if (!TrackerTree.this.isRegisteredWithParents()) {
                            return;
                        }
                        dataLoaded(data);
                    }
                });
    }

    /**
     * Table-mode responses are cached too, so later row lookups by URI find them.
     */
    @Override
    protected void dataLoaded(JSUIOTableData data) {
        cacheFullLoaded(data.fullLoadedItems);
        super.dataLoaded(data);
    }

    /**
     * Builds the whole tree from a tree response, or asks the user when the response came back
     * without nodes because of the soft limit.
     */
    protected void dataLoaded(WITreeData data) {
        lastData = data;
        treeManager.dataLoaded(data);
        final List<String> remainingItemUris = new ArrayList<String>();
        itemsCount = data.nodeCount;

        // No tree nodes means the soft limit was exceeded: the user's answer is stored,
        // displayAnyway is set and the query is repeated with both flags, and nothing is rendered
        // from this response.
        if (data.treeNodes == null) {
            String message = Localization.getString("form.query.tooBigTreeQuestion", data.treeSoftLimit + ""); //$NON-NLS-1$ //$NON-NLS-2$
            if (JSSharedUtil.confirm(message, true)) {
                acceptSoftLimit = true;
            } else {
                acceptSoftLimit = false;
            }

            displayAnyway = true;
            updateTable(actualTreeQuery, true);
            return;
        }
        displayAnyway = false;

        rememberDefaultExParams(data);

        // The response's defaults replace dirty columns or sorting, and the dirty flags are
        // cleared so the next doQuery2 sends real field ids and sorting.
        if (tableColumnsDirty || tableSortingDirty) {
            List<JSTableColumn> columns = tableColumnsDirty ? data.defaultColumns : null;
            List<JSTableSortColumn> sortColumns = tableSortingDirty ? data.defaultSortColumns : null;
            customizeTable(columns, sortColumns);
            tableColumnsDirty = false;
            tableSortingDirty = false;
        }

        forceOutlineNumberingColumns();

        cacheFullLoaded(data.fullLoadedItems);
        treeNodesCount = 0;
        visibleCount = getVisibleRowsCount();

        List<JTreeModelNode<RowData>> rows = new ArrayList<JTreeModelNode<RowData>>();
        remainingItemUris.clear();
        remainingRootNodes = new HashMap<String, WITreeNode>();
        // createOrUpdateModelNode counts every node it creates, descendants included, so one deep
        // root can use up the budget: with 50 visible rows and a first root holding 60
        // descendants, every later root goes to remainingRootNodes.
        for (WITreeNode node : data.treeNodes) {
            if (treeNodesCount < visibleCount) {
                rows.add(createOrUpdateModelNode(null, node, new ArrayList<String>()));
            } else {
                remainingItemUris.add(node.uri);
                remainingRootNodes.put(node.uri, node);
            }
        }
        treeManager.setRemainingRootNodes(remainingRootNodes);
        // Rows built without data are filled later through loadNodesData2 when the model asks for
        // them.
        model.setDataLoader(new JTreeModel.NodeDataLoader<RowData>() {
            @Override
            public void loadNodesData(List<JTreeModelNode<RowData>> nodes, RPCCallback callback) {
                loadNodesData2(nodes, callback);
            }
        });
        table.setColumnsTooltips(data.columnTooltips);
        model.getRootNode().setChildren(rows);
        lazyAddRemainingRows(remainingItemUris, 0);
        updateStatusRow(false);
        populateSidebar(data);
        // With nothing left to add lazily, the sidebar is told at once that loading is done.
        if (remainingItemUris.isEmpty()) {
            loadAllFinished();
        }

        // A trimmed tree is still shown, followed by an alert that names the hard limit.
        if (data.isTrimmed) {
            String message = Localization.getString("form.query.trimmedTree", data.treeHardLimit + ""); //$NON-NLS-1$ //$NON-NLS-2$
            JSSharedUtil.alert(message);
        }
    }

    @Override
    protected int getLoadAllLimit() {
        // A module structure gets an effectively unlimited load-all limit; other queries keep the
        // inherited limit.
        if (isModuleStructure()) {
            return 2000000000;
        }
        return super.getLoadAllLimit();
    }

    /**
     * Revisions get id, title and type values taken from their name, message and a revision type
     * option, so they fill the same columns as work items. Each item is stored under its URI, and
     * a work item with a revision also under "uri%revision": uri "X" with revision "5" gives keys
     * "X" and "X%5", while uri "X%5" keeps only the one key.
     */
    private void cacheFullLoaded(List<IJSUIObject> items) {
        for (IJSUIObject uiObject : items) {
            // present revisions with the id, title and type fields of work items
            if (uiObject instanceof JSRevision) {
                JSRevision revision = (JSRevision) uiObject;
                uiObject.setValue("id", uiObject.getValue("name"));
                uiObject.setValue("title", uiObject.getValue("message"));
                uiObject.setValue("type", new JSEnumOption("revision", Localization.getString("definition.revision"), revision.getIconUrl()));
            }
            String uri = uiObject.getUri();
            loadedData.put(uri, uiObject);
            if ((uiObject instanceof JSWorkItem) && uiObject.getRevision() != null) {
                uri = uri + (uri.endsWith("%" + uiObject.getRevision()) ? "" : "%" + uiObject.getRevision());
            }
            loadedData.put(uri, uiObject);
        }
    }

    /**
     * Builds a new model node, or updates one passed in, from a WITreeNode, and recurses into its
     * children with the ancestor list extended by this node.
     */
    private JTreeModelNode<RowData> createOrUpdateModelNode(JTreeModelNode<RowData> modelNode, WITreeNode node, List<String> parentUris) {
        IJSUIObject nodeData = loadedData.get(node.uri);
        // Data is attached only when the item is cached and treeNodesCount, which is not yet
        // incremented for this node, is within visibleCount.
        RowData rowData = nodeData != null && treeNodesCount <= visibleCount ? new RowData(nodeData) : null;

        JTreeModelNode.ChildLoader<RowData> nodeChildLoader = null;
        boolean hasChildren = node.children != null && node.children.size() > 0;
        boolean isTheLowestLevel = (parentUris.size() >= actualTreeQuery.depth);
        boolean isLoop = parentUris.contains(node.uri);
        // A child loader for lazy expansion is given only to a node that has no children here and
        // is not its own ancestor. It also has to sit at the query depth of a non-module query, or
        // belong to a module structure with a depth above 0. Example: depth 2, ancestors [A, B],
        // no children, non-module gives a loader.
        if (!isLoop && !hasChildren && (isTheLowestLevel && !actualTreeQuery.moduleStructure || actualTreeQuery.moduleStructure && actualTreeQuery.depth > 0)) {
            nodeChildLoader = childLoader;
        }

        boolean update = false;
        if (modelNode == null) {
            treeNodesCount++;
            modelNode = new JTreeModelNode<RowData>(node.uri, "", "", isSelectable(nodeData), null, true, rowData, nodeChildLoader);
            modelNode.setModel(model);
            modelNode.setOpen(hasChildren);
        } else {
            modelNode.setChildLoader(nodeChildLoader);
            update = true;
        }

        if (update) {
            modelNode.setOpen(hasChildren);
        }

        if (hasChildren) {
            List<String> childParentUris = new ArrayList<String>();
            childParentUris.addAll(parentUris);
            childParentUris.add(node.uri);
            List<JTreeModelNode<RowData>> children = new ArrayList<JTreeModelNode<RowData>>();
            for (WITreeNode wiTreeNode : node.children) {
                children.add(createOrUpdateModelNode(null, wiTreeNode, childParentUris));
            }
            modelNode.setChildren(children);
        }
        return modelNode;
    }

    /**
     * All cache keys, the "%revision" aliases included, are handed to the sidebar.
     */
    @Override
    protected void loadAllFinished() {
        if (sidebar != null) {
            sidebar.instancesLoaded(loadedData.keySet());
        }
    }

    @Override
    protected boolean loadAllLimitUsed() {
        if (sidebar != null) {
            return sidebar.loadAllLimitUsed();
        }
        return false;
    }

    /**
     * Fills data for the nodes the model asks about. In a non-flat tree it first builds any
     * requested root placeholders still held in remainingRootNodes, then fetches whatever is not
     * yet cached.
     */
    @Override
    public void loadNodesData2(List<JTreeModelNode<RowData>> nodes, RPCCallback callback) {
        if (waitingForDynamicLoadStartAfterSelect) {
            waitingForDynamicLoadFinishAfterSelect++;
        }
        Set<String> loadDataForUris = new HashSet<String>();
        JTreeModelNode<RowData> rootNode = model.getRootNode();
        boolean subNodesCreated = false;
        // The counters restart at 0 here; once treeNodesCount has passed the visible row count,
        // further remaining roots are dropped from this request and are asked for again later.
        if (!actualTreeQuery.flat && remainingRootNodes != null && remainingRootNodes.size() > 0) {
            // need to create nodes for remaining root nodes
            treeNodesCount = visibleCount = 0;
            int myVisibleCount = getVisibleRowsCount();
            List<JTreeModelNode<RowData>> filteredNodes = new ArrayList<JTreeModelNode<RowData>>();
            filteredNodes.addAll(nodes);
            for (JTreeModelNode<RowData> node : nodes) {
                if (node != model.getRootNode()) {
                    String uri = node.getLabel();
                    if (node.getParent() == rootNode && remainingRootNodes.containsKey(uri)) {
                        if (treeNodesCount <= myVisibleCount) {
                            createOrUpdateModelNode(node, remainingRootNodes.remove(uri), new ArrayList<String>());
                            // Becomes true once building a root created at least one descendant
                            // node, which triggers table.dynamiclyLoadData after the request is
                            // sent.
                            subNodesCreated = treeNodesCount > 0;
                        } else {
                            filteredNodes.remove(node);
                        }
                    }
                }
            }
            nodes = filteredNodes;
        }
        visibleCount = getVisibleRowsCount();

        for (JTreeModelNode<RowData> node : nodes) {
            if (node != model.getRootNode()) {
                String uri = node.getLabel();
                IJSUIObject object = loadedData.get(uri);
                if (object != null) {
                    node.setData(new RowData(object));
                } else if (uri.startsWith("subterra:")) {
                    loadDataForUris.add(uri);
                }
            }
        }
        final List<JTreeModelNode<RowData>> loadedNodes = nodes;
        ArrayList<String> list = new ArrayList<String>();
        list.addAll(loadDataForUris);

        // The service is called even with an empty URI list; the reply applies the data and then
        // completes the model's callback, unless the widget was removed in the meantime.
        service.loadInstances(list, getFieldIds(), true, scope,
                new RPCRegisteredCallback<ArrayList<IJSUIObject>>(callback) {
                    @Override
                    public void callback(ArrayList<IJSUIObject> data) {
                        if (!TrackerTree.this.isRegisteredWithParents()) {
                            return;
                        }
                        nodeDataLoaded(loadedNodes, data);
                        executeParentCallback(data);
                    }
                });

        if (subNodesCreated) {
            table.dynamiclyLoadData();
        }
    }

    /**
     * Listed URIs are evicted so the next data load fetches fresh copies; a "%revision" alias
     * stays cached unless it is listed too.
     */
    @Override
    public void instancesUpdated(Set<String> uris) {
        for (String uri : uris) {
            loadedData.remove(uri);
        }
        super.instancesUpdated(uris);
    }

    /**
     * Example: two loads start during a selection wait, so the counter is 2; the first reply
     * brings it to 1, and the second sees 1, schedules a scroll to the first selected node after
     * 500 ms, and brings it to 0.
     */
    private void nodeDataLoaded(List<JTreeModelNode<RowData>> nodes, List data) {
        if (waitingForDynamicLoadFinishAfterSelect == 1) {
            JSContext.setJSTimeout(new IJSCallback() {
                @Override
                public void callBack() {
                    table.scrollToFirstSelectedNode();
                }
            }, 500);
        }
        if (waitingForDynamicLoadFinishAfterSelect > 0) {
            waitingForDynamicLoadFinishAfterSelect--;
        }

        cacheFullLoaded(data);
        treeNodesCount = 0;
        visibleCount = getVisibleRowsCount();

        // Only nodes whose URI is now cached get data and selectability; each one counts toward
        // treeNodesCount before the status row is updated.
        for (JTreeModelNode<RowData> node : nodes) {
            String uri = node.getLabel();
            IJSUIObject object = loadedData.get(uri);
            if (object != null) {
                node.setData(new RowData(object));
                node.setSelectable(isSelectable(object));
                treeNodesCount++;
            }
        }
        updateStatusRow(false);
    }

    /**
     * A missing object counts as selectable; only unreadable or unresolvable objects block
     * selection.
     */
    private boolean isSelectable(IJSUIObject object) {
        boolean selectable = true;
        if (object != null && (object.cannotRead() || object.isUnresolvable())) {
            selectable = false;
        }
        return selectable;
    }

    /**
     * Collects the ancestor URIs nearest first, walking up until a node with a null or empty
     * label, the root, is reached, so the service and createDynamicChildNode can detect loops.
     */
    @Override
    protected void loadChildren(final JTreeModelNode<RowData> parent, RPCCallback callback) {
        final LinkedHashSet<String> parentUris = new LinkedHashSet<String>();
        JTreeModelNode<RowData> grandparent = parent.getParent();
        while (grandparent != null && grandparent.getLabel() != null && grandparent.getLabel().length() > 0) {
            parentUris.add(grandparent.getLabel());
            grandparent = grandparent.getParent();
        }
        service.loadChildren(parent.getLabel(), actualTreeQuery, getFieldIds(), parentUris, getVisibleRowsCount(), scope,
                new RPCRegisteredCallback<JSUIOTableData>(callback) {
                    @Override
                    public void callback(JSUIOTableData data) {
                        // The model's callback completes before the registration check, so the
                        // expanding node is released even when the widget is gone and the data is
                        // dropped.
                        executeParentCallback(null);
                        if (!TrackerTree.this.isRegisteredWithParents()) {
                            return;
                        }
                        childrenDataLoaded(parent, parentUris, data);
                    }
                });
    }

    /**
     * A null list of loaded items leaves the parent unchanged. Fully loaded children come first,
     * followed by placeholders for the remaining URIs, which get no data until they are cached.
     */
    private void childrenDataLoaded(final JTreeModelNode<RowData> parent, Set<String> parentUris, JSUIOTableData data) {
        if (data.fullLoadedItems == null) {
            return;
        }
        cacheFullLoaded(data.fullLoadedItems);
        treeNodesCount = 0;
        visibleCount = getVisibleRowsCount();
        List<JTreeModelNode<RowData>> children = new ArrayList<JTreeModelNode<RowData>>();
        for (IJSUIObject object : data.fullLoadedItems) {
            children.add(createDynamicChildNode(parent, object.getUri(), parentUris));
        }
        if (data.remainingItemUris != null) {
            for (String childUri : data.remainingItemUris) {
                children.add(createDynamicChildNode(parent, childUri, parentUris));
            }
        }
        parent.setChildren(children);
        updateStatusRow(false);
    }

    /**
     * treeNodesCount goes up before the check, so with 50 visible rows exactly the first 50 cached
     * children get data. Every child gets a child loader unless its URI is among the collected
     * ancestors or it is a revision.
     */
    private JTreeModelNode<RowData> createDynamicChildNode(final JTreeModelNode<RowData> parent, String uri, Set<String> parentUris) {
        treeNodesCount++;
        IJSUIObject nodeData = loadedData.get(uri);
        RowData rowData = nodeData != null && treeNodesCount <= visibleCount ? new RowData(nodeData) : null;
        JTreeModelNode.ChildLoader<RowData> nodeChildLoader = null;
        boolean isLoop = parentUris.contains(uri);
        boolean isRevision = nodeData instanceof JSRevision;
        if (!isLoop && !isRevision) {
            nodeChildLoader = childLoader;
        }
        modelNode = new JTreeModelNode<RowData>(uri, "", "", isSelectable(nodeData), null, true, rowData, nodeChildLoader);
        modelNode.setModel(model);
        return modelNode;
    }

    /**
     * In the variant sidebar a work item's id is preceded by its variation type icon; revisions
     * draw their own icon id, and other objects render themselves.
     */
    @Override
    protected void renderId(IHTMLJsBuilder builder, RowData data) {
        IJSUIObject object = data.object;
        if (object instanceof JSWorkItem) {
            if (sidebar != null && sidebar.isVariantSidebar()) {
                renderFeatureTypeIcon(builder, (JSWorkItem) data.object);
                super.renderId(builder, data);
            } else {
                super.renderId(builder, data);
            }
        } else if (object instanceof JSRevision) {
            JSRevision revision = (JSRevision) object;
            revision.renderIconId(builder);
        } else {
            object.render(builder, false, true);
        }
    }

    /**
     * Acts only on items of the feature type. An enum variation type is drawn as its icon with its
     * label; an HTML value supplies the text from the first "<img" to the first "/>", for example
     * "<img src=x/>" out of "<span><img src=x/></span>". This happens only when the tag starts
     * after index 0 and closes after it starts.
     */
    private void renderFeatureTypeIcon(@NotNull IHTMLJsBuilder builder, @NotNull JSWorkItem workItem) {
        JSTypeOption option = (JSTypeOption) workItem.getValue("type");
        if (VariantConstants.FEATURE.equals(option.id)) {
            Object obj =
                    workItem.getValue(VariantConstants.VARIATION_TYPE);
            if (obj != null) {
                if (obj instanceof JSEnumOption) {
                    JSEnumOption opt = (JSEnumOption) obj;
                    builder.appendImage(
                            opt.iconURL,
                            "cydevia-variants-variationTypeIcon",
                            null,
                            opt.getLabel());
                } else if (obj instanceof HTMLValue) {
                    HTMLValue val = (HTMLValue) obj;
                    String html = val.getHtml();
                    int imgStart = html.indexOf("<img");
                    int imgEnd = html.indexOf("/>");
                    if (imgStart > 0 && imgEnd > imgStart) {
                        new HTMLValue(
                                html.substring(
                                        imgStart,
                                        imgEnd + 2))
                                        .renderShort(builder, false);
                    }
                }
            }
        }
    }

    @Override
    public boolean isModuleStructure() {
        // True only in tree mode with a module-structure tree query.
        if (treeMode && actualTreeQuery != null && actualTreeQuery.moduleStructure) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void startWaitingForDynamicLoadStartAfterSelect() {
        waitingForDynamicLoadStartAfterSelect = true;
    }

    public void endWaitingForDynamicLoadStartAfterSelect() {
        waitingForDynamicLoadStartAfterSelect = false;
    }

    /**
     * If any selected node still lacks data, the wait continues; otherwise, and also for an empty
     * set, the wait flag is cleared after 500 ms.
     */
    private void handleNodesSelected(Set<JTreeModelNode<RowData>> nodes) {
        for (JTreeModelNode<RowData> modelNode : nodes) {
            if (modelNode.getData() == null) {
                return;
            }
        }
        JSContext.setJSTimeout(new IJSCallback() {
            @Override
            public void callBack() {
                endWaitingForDynamicLoadStartAfterSelect();
            }
        }, 500);

    }

    @Override
    protected boolean lazyAddRemainingRows2(final List<String> remainingItemUris, final int fromIndex) {
        // A pending selection is tried again whenever the inherited step returns true, and it is
        // cleared afterwards whatever the outcome.
        if (super.lazyAddRemainingRows2(remainingItemUris, fromIndex)) {
            if (selectUri != null) {
                treeManager.selectByUri(selectUri);
            }
            selectUri = null;
            return true;
        }
        return false;
    }

    /**
     * The URI is remembered so that a later lazy batch can select it if the node is not present
     * yet; the return value is the result of the first attempt.
     */
    public boolean select(String uri) {
        selectUri = uri;
        return treeManager.selectByUri(selectUri);
    }

    @Override
    protected boolean usesOutlineNumbering() {
        // Needs both a module-structure query and a last response that reports outline numbering.
        if (actualTreeQuery != null &&
                actualTreeQuery.moduleStructure &&
                lastData != null &&
                lastData.moduleUsesOutlineNumbering) {
            return true;
        }
        return false;
    }

    /**
     * The sidebar can pull the tree data on demand through the callback; the approvals and
     * prioritization sidebars receive it at once.
     */
    private void populateSidebar(final WITreeData data) {
        if (sidebar != null) {
            sidebar.setDataCallback(new SidebarPanelBridge.SidebarDataCallback() {
                @Override
                public void loadData() {
                    loadSidebarData(data);
                }
            });
            if (sidebar.getSidebarId().equals("approvals")) {
                loadSidebarData(data);
            }
            if (sidebar.getSidebarId().equals("prioritization")) {
                loadSidebarData(data);
            }
        }
    }

    /**
     * Only the tracker sidebar context type receives the query, scope and tree data; other
     * contexts are left unchanged.
     */
    private void loadSidebarData(WITreeData data) {
        SidebarPanelContext sidebarContext = sidebar.getContext();
        if (sidebarContext instanceof TrackerSidebarPanelContextImpl) {
            TrackerSidebarPanelContextImpl apTableContext = (TrackerSidebarPanelContextImpl) sidebarContext;
            apTableContext.setQuery(actualTreeQuery.query);
            apTableContext.setScope(scope);
            apTableContext.setTreeTable(data);
        }
    }
}
