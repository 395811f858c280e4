/*
 * Shows plans as a tree table, or as a flat list when the subclass reports that it is for
 * templates. For plans, doQuery2 fetches a whole plan tree in one call. treeDataLoaded turns it
 * into model nodes until the visible row budget is used up, and parks the remaining root nodes in
 * remainingRootNodes. Later calls to loadNodesData2 consume those parked nodes by URI and hand any
 * node without plan data to the superclass loader. After each updateTable, one column is picked to
 * carry the shared-plan icon and the tree expander.
 */
package com.cydevia.alm.tracker.web.js.internal.treetable;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.api.model.plan.internal.SharedPlanItem;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.tracker.web.internal.shared.ColumnsConfiguration;
import com.cydevia.alm.tracker.web.internal.shared.JSPlan;
import com.cydevia.alm.tracker.web.internal.shared.tree.PlansTreeTableData;
import com.cydevia.alm.tracker.web.internal.shared.tree.PlansTreeTableNode;
import com.cydevia.alm.ui.client.model.PObjectDataService;
import com.cydevia.alm.ui.client.model.PObjectDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.portal.js.viewers.treetable.JSUIOQueryTable;
import com.cydevia.portal.shared.navigation.FontIcon;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnsModel;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PlansTable extends CustomizableTable<JSPlan> {

    /**
     * Column model for one plan field key, whose visibility, sorting, sort direction, width and
     * alignment are all read from the enclosing table's configuration for that key.
     */
    protected final class PlanTreeTableColumnModel extends JSTableColumnModel<JSPlan> {

        @NotNull
        private final String key;
        private final String label;

        public PlanTreeTableColumnModel(@NotNull JSTableColumnsModel<JSPlan> columnsModel, @NotNull String key, @Nullable String label) {
            super(columnsModel, PlansTable.this.getConfiguredColVisible(key), PlansTable.this.isSortingEnabled(key),
                    shouldUseAscendingSort(key),
                    PlansTable.this.getConfiguredColWidth(key), false, PlansTable.this.getConfiguredColAlign(key));
            this.key = key;
            this.label = label;
        }

        @Override
        public String getId() {
            return key;
        }

        @Override
        public void renderColumnHeader(final IHTMLJsBuilder sb) {
            // An explicit label given at creation wins; otherwise the table's label for the key is
            // used.
            if (label != null) {
                sb.appendText(label);
            } else {
                sb.appendText(PlansTable.this.getColLabel(key));
            }
        }

        @Override
        public void renderColumnValue(final IHTMLJsBuilder sb, final JSPlan data, IHTMLJsContainerWidget container) {
            // show icon from referenced shared plan if needed
            if (PlansTable.this.columnForIcon == this) {
                // Only the column chosen by setColumnForIconAndTree gets the icon prefix, and only
                // when the plan references a shared item.
                SharedPlanItem sharedItem = data.getSharedItem();
                if (sharedItem != null) {
                    sb.appendHTML(sharedItem.getIconHtml(ClientUiContext.getInstance(), FontIcon.Size.Small));
                    sb.appendText(" ");
                }
            }

            // Every other key goes through the generic short renderer of the plan's value for that
            // key.
            if ("name".equals(key)) {
                // column name is special - it shows the plan label
                sb.appendText(data.getLabel());
            } else {
                // this method renders any value so we don't need to implement all Plan fields
                JSRendererFactory.getInstance().renderShort(sb, data.getValue(key), false);
            }
        }
    }

    @Override
    @NotNull
    protected String getColumnsConfigId() {
        return "com.cydevia.tracker.tableSettings.plan.columns";
    }

    @Override
    @NotNull
    protected String getSortConfigId() {
        return "com.cydevia.tracker.tableSettings.plan.sort";
    }

    @Override
    protected boolean isSortingEnabled(@NotNull String key) {
        // Calculated plan fields can never be sorted, whatever the superclass would allow.
        if (JSPlan.CALCULATED_FIELD_IDS.contains(key)) {
            return false;
        }

        return super.isSortingEnabled(key);
    }

    @NotNull
    private final PObjectDataServiceAsync service = (PObjectDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(PObjectDataService.class));
    /**
     * Built once by generateDefaultColumns and reused on later calls.
     */
    private Map<String, JSUIOQueryTable.ColumnInfo> defaultColumns;
    /**
     * Running count of model nodes built, children included, since the last reset in
     * treeDataLoaded or loadNodesData2; createModelNode increments it.
     */
    private int treeNodesCount;
    @NotNull
    private final StrictMap<String, PlansTreeTableNode> remainingRootNodes;
    /**
     * Column which shows icon, {@link SharedPlanItem#getIconHtml(ClientUiContext, com.cydevia.portal.shared.navigation.FontIcon.Size)}
     * and is used for tree
     */
    @Nullable
    private JSTableColumnModel<JSPlan> columnForIcon;

    /**
     * The steps run in order: the default table and column-change callback first, then tree mode,
     * then a loader that routes node loading to loadNodesData2.
     */
    public PlansTable() {
        remainingRootNodes = new StrictMapImpl<String, PlansTreeTableNode>();

        model.setMultiselectable(true);

        createDefaultTable();
        addColumnChangedCallback();
        setTreeMode(true);

        model.setDataLoader(new JTreeModel.NodeDataLoader<JSPlan>() {
            @Override
            public void loadNodesData(final List<JTreeModelNode<JSPlan>> nodes, final RPCCallback callback) {
                PlansTable.this.loadNodesData2(nodes, callback);
            }
        });
    }

    protected abstract boolean isForTemplates();

    @Override
    @NotNull
    protected Map<String, JSUIOQueryTable.ColumnInfo> generateDefaultColumns() {
        // Lazily created; the LinkedHashMap keeps the insertion order below as the default column
        // order. Templates get four columns, plans thirteen, and "name" is always first.
        if (defaultColumns == null) {
            defaultColumns = new LinkedHashMap<String, JSUIOQueryTable.ColumnInfo>();
            if (isForTemplates()) {
                addDefaultColumn("name", true, 300);
                addDefaultColumn("id", false, 150);
                addDefaultColumn("author", true, 150);
                addDefaultColumn("created", true, 120);
            } else {
                addDefaultColumn("name", true, 300);
                addDefaultColumn("id", false, 150);
                addDefaultColumn("status", true, 80);
                addDefaultColumn("_progress", true, 210);
                addDefaultColumn("_totalWork", false, 150);
                addDefaultColumn("_remainingWork", false, 150);
                addDefaultColumn("_doneWork", false, 150);
                addDefaultColumn("startDate", false, 120);
                addDefaultColumn("dueDate", true, 120);
                addDefaultColumn("startedOn", false, 120);
                addDefaultColumn("finishedOn", false, 120);
                addDefaultColumn("author", false, 150);
                addDefaultColumn("created", false, 120);
            }
        }
        return defaultColumns;
    }

    /**
     * Only valid while defaultColumns is non-null, which holds because it is called solely from
     * generateDefaultColumns after the map is created.
     */
    private void addDefaultColumn(@NotNull String key, boolean visible, int width) {
        defaultColumns.put(key, new JSUIOQueryTable.ColumnInfo(key, JSSharedUtil.getFieldLabel("Plan", key), visible, true,
                width, "left"));
    }

    @Override
    protected JSTableColumnModel<JSPlan> createColumnModel(@NotNull String key, @Nullable String label) {
        return new PlanTreeTableColumnModel(columnsModel, key, label);
    }

    @Override
    protected ArrayList<String> getFieldIds() {
        ArrayList<String> result = new ArrayList<String>();
        for (JSTableColumnModel<JSPlan> column : columnsModel.columns()) {
            result.add(column.getId());
        }

        // The "id" field is always requested, even when no "id" column is shown.
        if (!result.contains("id")) {
            result.add("id");
        }

        return result;
    }

    @Override
    protected String[] getDefaultSortingKeys() {
        if (isForTemplates()) {
            return new String[] { "sortOrder", "created" };
        }

        return new String[] { "dueDate", "created" };
    }

    private static boolean shouldUseAscendingSort(@NotNull String key) {
        // Only these three keys sort ascending by default, matching the keys returned by
        // getDefaultSortingKeys.
        if ("sortOrder".equals(key) || "dueDate".equals(key) || "created".equals(key)) {
            return true;
        }

        return false;
    }

    @Override
    @NotNull
    protected String addDefaultSorting(@NotNull String sortingString) {
        String[] defaultSortingKeys = getDefaultSortingKeys();
        // Appends each default key that is not already present, each followed by a space; for
        // example, with plan defaults, "status " becomes "status dueDate created ". The presence
        // test is a substring check on the whole string.
        for (String key : defaultSortingKeys) {
            if (!sortingString.contains(key)) {
                sortingString += key + " ";
            }
        }
        return sortingString;
    }

    @Override
    protected String getPrototypeName() {
        return "Plan";
    }

    @Override
    protected void loadAvailableColumns(final RPCCallback<ColumnsConfiguration> callBack) {
        // available columns are not loaded for plans
    }

    @Override
    public void updateTable(final String query) {
        String result = "";
        // A null or empty query is passed on as an empty string.
        if (!JSSharedUtil.isEmptyString(query)) {
            result = query;
        }
        super.updateTable(result);

        // Runs after the superclass update, so the choice reflects the current column set.
        setColumnForIconAndTree();
    }

    private void setColumnForIconAndTree() {
        // find column for icon
        columnForIcon = null;
        for (JSTableColumnModel<JSPlan> columnModel : columnsModel.columns()) {
            final String columnId = columnModel.getId();
            // "name" always replaces any earlier choice, while "id" is taken only if nothing is
            // chosen yet; for example, columns [id, status, name] end with name, and [status, id]
            // end with id.
            if ("name".equals(columnId) || columnForIcon == null && "id".equals(columnId)) {
                // if column "name" exists, use it, otherwise use column "id"
                columnForIcon = columnModel;
            }
        }

        if (isForTemplates()) {
            // for templates there is no tree
            columnsModel.setColumnForTree(null);
        } else if (columnForIcon != null) {
            columnsModel.setColumnForTree(columnForIcon);
        } else {
            // fall back to the first column
            columnsModel.setColumnForTree(columnsModel.columns().get(0));
        }
    }

    @Override
    protected void doQuery2() {
        // Templates use the superclass query, with no tree.
        if (isForTemplates()) {
            super.doQuery2();
            return;
        }

        // for normal plans tree query is needed
        service.queryPlans(scope, actualQuery, getSortingString(), getFieldIds(), getVisibleRowsCount(), new RPCCallback<PlansTreeTableData>() {

            @Override
            public void callback(final PlansTreeTableData data) {
                // skip the result once the table is no longer registered
                if (!PlansTable.this.isRegisteredWithParents()) {
                    return;
                }

                PlansTable.this.treeDataLoaded(data);
            }
        });
    }

    /**
     * Root nodes are converted while treeNodesCount is below the visible count, and every later
     * root is deferred. Because children count too, a visible count of 3 with a first root holding
     * two children uses up the budget on that root, so the second root is deferred.
     */
    private void treeDataLoaded(@NotNull PlansTreeTableData data) {
        treeNodesCount = 0;
        final int visibleCount = getVisibleRowsCount();
        final List<String> remainingItemUris = new ArrayList<String>();
        final List<JTreeModelNode<JSPlan>> rootModelNodes = new ArrayList<JTreeModelNode<JSPlan>>();
        for (PlansTreeTableNode node : data.rootNodes) {
            if (treeNodesCount < visibleCount) {
                rootModelNodes.add(createModelNode(node));
            } else {
                final String planUri = node.getPlanUri();
                remainingItemUris.add(planUri);
                remainingRootNodes.put(planUri, node);
            }
        }

        model.getRootNode().setChildren(rootModelNodes);

        // The total comes from the server data, not from the number of nodes built here.
        itemsCount = data.nodesCount;
        updateStatusRow(true);

        // Deferred URIs are handed over for incremental addition, starting at index 0.
        lazyAddRemainingRows(remainingItemUris, 0);
    }

    @NotNull
    private JTreeModelNode<JSPlan> createModelNode(@NotNull PlansTreeTableNode node) {
        final JSPlan plan = node.getPlan();
        final boolean selectable;
        // A node can be selected unless its plan is present and marked unreadable; a node with no
        // plan stays selectable.
        if (plan == null || !plan.cannotRead()) {
            selectable = true;
        } else {
            selectable = false;
        }
        // The plan URI is the node's first constructor argument; loadNodesData2 later reads it
        // back through getLabel to look up deferred nodes.
        final JTreeModelNode<JSPlan> modelNode = new JTreeModelNode<JSPlan>(node.getPlanUri(), "",
                "", selectable, null, true, plan, null);

        modelNode.setModel(model);
        ++treeNodesCount;

        // Recurses through createModelNode, so each descendant is counted and built depth first.
        createChildModelNodes(node, modelNode);
        return modelNode;
    }

    private void createChildModelNodes(@NotNull PlansTreeTableNode node, @NotNull final JTreeModelNode<JSPlan> modelNode) {
        final ImmutableStrictList<PlansTreeTableNode> children = node.getChildren();
        // Children arrive with the tree data, so nodes that have them are built expanded.
        if (children != null) {
            final List<JTreeModelNode<JSPlan>> childModelNodes = new ArrayList<JTreeModelNode<JSPlan>>();
            for (PlansTreeTableNode child : children) {
                childModelNodes.add(createModelNode(child));
            }
            modelNode.setChildren(childModelNodes);
            modelNode.setOpen(true);
        }
    }

    @Override
    protected void loadNodesData2(final List<JTreeModelNode<JSPlan>> modelNodes, final RPCCallback callback) {
        if (modelNodes == null || modelNodes.isEmpty()) {
            return;
        }

        if (isForTemplates()) {
            super.loadNodesData2(modelNodes, callback);
            return;
        }

        // The counter restarts per call, and only the children created here raise it, so nodes
        // reached after it hits the visible count are neither filled in nor forwarded in this
        // call.
        treeNodesCount = 0;
        final int visibleCount = getVisibleRowsCount();
        List<JTreeModelNode<JSPlan>> filteredModelNodes = new ArrayList<JTreeModelNode<JSPlan>>();
        for (JTreeModelNode<JSPlan> modelNode : modelNodes) {
            final String planUri = modelNode.getLabel();
            if (treeNodesCount < visibleCount) {
                // Removing the entry means each deferred node is consumed at most once.
                final PlansTreeTableNode node = remainingRootNodes.remove(planUri);
                if (node != null) {
                    modelNode.setData(node.getPlan());
                    createChildModelNodes(node, modelNode);
                }
                // Nodes whose plan arrived in the tree data are already filled in; only unknown
                // nodes, or those without a plan, go to the superclass loader.
                if (node == null || node.getPlan() == null) {
                    filteredModelNodes.add(modelNode);
                }
            }
        }

        super.loadNodesData2(filteredModelNodes, callback);
        table.dynamiclyLoadData();
    }

}
