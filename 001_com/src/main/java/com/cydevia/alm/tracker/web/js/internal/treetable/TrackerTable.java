/*
 * Shows the results of a work item query as a tree table, fetching rows through an asynchronous
 * work item data service and rendering each cell by field key. The constructor builds the table
 * and registers a model listener that forwards drag moves and drops to an optional sidebar bridge.
 * For a prioritization sidebar, the listener writes the values the sidebar returns into the moved
 * items' priority field. Queries run from doQuery2 through the service into dataLoaded, which
 * applies server default columns or sorting when the dirty flags are set, forces the id or
 * outlineNumber column to the first position, and hands the loaded data to the sidebar. Column and
 * sort settings are saved per user through UI customization or as a scope default through the
 * service, and resetTable clears the user settings and sets both dirty flags so the next load
 * brings the defaults back.
 */
package com.cydevia.alm.tracker.web.js.internal.treetable;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.cydevia.alm.client.html.ClientHtmlNodeFactory;
import com.cydevia.alm.shared.tracker.sidebar.SidebarPanelContext;
import com.cydevia.alm.shared.tracker.sidebar.prioritization.impl.PrioritizationPanel;
import com.cydevia.alm.shared.tracker.sidebar.variant.impl.VariantConstants;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.web.internal.shared.ColumnsConfiguration;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.sidebar.SidebarPanelBridge;
import com.cydevia.alm.tracker.web.js.internal.sidebar.TrackerSidebarPanelContextImpl;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.tracker.WorkItemDataService;
import com.cydevia.alm.ui.client.tracker.WorkItemDataServiceAsync;
import com.cydevia.alm.ui.shared.customization.CustomizationValueTableColumns;
import com.cydevia.alm.ui.shared.customization.CustomizationValueTableSortColumns;
import com.cydevia.portal.js.UICustomizationManager;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.viewers.treetable.JSUIOQueryTable;
import com.cydevia.portal.js.viewers.treetable.QueryTableActionDelegate;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSRevision;
import com.cydevia.portal.shared.TableConfigData;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableColumn;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableSortColumn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TrackerTable extends JSUIOQueryTable<RowData> {

    /**
     * Static, so it is shared by every table instance; filled lazily on the first
     * getDefaultSortingKeys call with sorting by "created", then "id".
     */
    private static String[] DEFAULT_SORTING_TRACKER = null;
    /**
     * Static cache shared by all instances, built once by getDefaultColumns; the LinkedHashMap
     * keeps insertion order, so iteration runs from project to plannedEnd. Labels are looked up
     * through Localization only on that first build.
     */
    private static Map<String, ColumnInfo> defaultColumns;
    
    /**
     * Starts true and is overwritten with the server's canSaveAsDefault flag each time
     * loadAvailableColumns gets its data; supportsSaveAsDefault returns it.
     */
    protected boolean canSaveTableConfigAsDefault = true;
    
    @SuppressWarnings("rawtypes")
    private final QueryTableActionDelegate actionDelegate;

    /**
     * Proxy made by GWT deferred binding and passed through CydeviaRPCRB.setTo; table queries,
     * instance loads, customization data and default-config saves in this class all go through it.
     */
    protected final WorkItemDataServiceAsync service = (WorkItemDataServiceAsync) CydeviaRPCRB.setTo(GWT
            .create(WorkItemDataService.class));

    /**
     * Same as the bridge constructor with a null bridge.
     */
    public TrackerTable() {
        this(null);
    }

    @SuppressWarnings("unchecked")
    public TrackerTable(SidebarPanelBridge decorator) {
        super(decorator);
        createDefaultTable();
        addColumnChangedCallback();
        getModel().setMultiselectable(true);
        init();
        actionDelegate = new QueryTableActionDelegate(this);
        // Forwards tree model drag events to the sidebar; when sidebar is null both callbacks do
        // nothing.
        getTable().getModel().addModelListener(new JTreeModel.DefaultTreeModelListener<RowData>() {

            @Override
            public void nodesMoved(Set<JTreeModelNode<RowData>> nodes, JTreeModelNode<RowData> referenceNode) {
                if (TrackerTable.this.sidebar != null) {
                    List<String> wis = new ArrayList<String>();
                    for (JTreeModelNode<RowData> node : nodes) {
                        wis.add(node.getData().object.getUri());
                    }
                    Map<String, Object> instancesMoved = TrackerTable.this.sidebar.instancesMoved(wis,
                            referenceNode != null ? referenceNode.getData().object.getUri() : null);
                    List<JTreeModelNode<RowData>> nodesForURIs = TrackerTable.this.getNodesForURIs(instancesMoved.keySet());
                    for (JTreeModelNode<RowData> node : nodesForURIs) {
                        JSWorkItem wi = (JSWorkItem) node.getData().object;
                        if (TrackerTable.this.sidebar.isPrioritizationSidebar()) {
                            PrioritizationPanel prioPanel = TrackerTable.this.sidebar.getPrioritizationPanel();
                            String prioritizationModeField = prioPanel.getPrioritizationFieldId();
                            // The field comes from the prioritization panel, falling back to
                            // "priority" when the panel reports no field id; the value is the map
                            // entry for this item's URI.
                            wi.setValue(prioritizationModeField != null ? prioritizationModeField : "priority", instancesMoved
                                    .get(wi.getUri()));
                        }
                        // Runs for every returned node, whether or not a field was set above.
                        node.setData(node.getData());
                    }
                    return;
                }
            }

            @Override
            public void nodesDropped(Set<JTreeModelNode<RowData>> nodes, Node target) {
                if (TrackerTable.this.sidebar != null) {
                    List<String> wis = new ArrayList<String>();
                    for (JTreeModelNode<RowData> node : nodes) {
                        wis.add(node.getLabel());
                    }
                    TrackerTable.this.sidebar.instancesDropped(wis, new ClientHtmlNodeFactory().createFor(target));
                    return;
                }
            }

        });
    }

    @SuppressWarnings("unchecked")
    @Override
    public void executePrintAction() {
        actionDelegate.printTrackerTableStyle(actualQuery);
    }
    
    @Override
    protected boolean supportTwoLineStatus() {
        return true;
    }
    
    @Override
    protected boolean hasWrapText() {
        return true;
    }

    @Override
    protected boolean hasSavedConfigurations() {
        return true;
    }

    @Override
    public void executeExportAction() {
        actionDelegate.export(actualQuery);
    }
    
    @Override
    protected String getPrototypeName() {
        return "WorkItem";
    }

    @Override
    protected Map<String, ColumnInfo> getDefaultColumns() {
        if (defaultColumns == null) {
            defaultColumns = new LinkedHashMap<String, ColumnInfo>();
            defaultColumns.put("project", new ColumnInfo("project", Localization.getString("definition.project"), false, true, 90, "left"));
            defaultColumns.put("title", new ColumnInfo("title", Localization.getString("field.WorkItem.title.label"), true, false, 260, "left"));
            defaultColumns.put("priority", new ColumnInfo("priority", Localization.getString("field.WorkItem.priority.label"), true, false, 80,
                    "left"));
            defaultColumns.put("severity", new ColumnInfo("severity", Localization.getString("field.WorkItem.severity.label"), true, false, 80,
                    "center"));
            defaultColumns.put("status", new ColumnInfo("status", Localization.getString("field.WorkItem.status.label"), true, true, 70, "center"));
            defaultColumns.put("resolution", new ColumnInfo("resolution", Localization.getString("field.WorkItem.resolution.label"), true, false, 90,
                    "left"));
            defaultColumns.put("author", new ColumnInfo("author", Localization.getString("field.WorkItem.author.label"), true, true, 90, "left"));
            defaultColumns.put("assignee", new ColumnInfo("assignee", Localization.getString("field.WorkItem.assignees.label"), true, false, 90, "left"));
            defaultColumns.put("type", new ColumnInfo("type", Localization.getString("field.WorkItem.type.label"), false, false, 90, "left"));
            defaultColumns.put("timePoint", new ColumnInfo("timePoint", Localization.getString("field.WorkItem.timePoint.label"), true, false, 90, "left"));
            defaultColumns.put("dueDate", new ColumnInfo("dueDate", Localization.getString("field.WorkItem.dueDate.label"), false, false, 90, "left"));
            defaultColumns.put("initialEstimate", new ColumnInfo("initialEstimate", Localization.getString("field.WorkItem.initialEstimate.label"),
                    false, false, 90, "left"));
            defaultColumns.put("timeSpent",
                    new ColumnInfo("timeSpent", Localization.getString("field.WorkItem.timeSpent.label"), false, false, 90, "left"));
            defaultColumns.put("remainingEstimate", new ColumnInfo("remainingEstimate", Localization.getString("field.WorkItem.remainingEstimate.label"),
                    true, false, 90, "left"));
            defaultColumns.put("created", new ColumnInfo("created", Localization.getString("field.WorkItem.created.label"), true, true, 90, "left"));
            defaultColumns.put("updated", new ColumnInfo("updated", Localization.getString("field.WorkItem.updated.label"), true, true, 90, "left"));
            defaultColumns.put("plannedStart",
                    new ColumnInfo("plannedStart", Localization.getString("field.WorkItem.plannedStart.label"), false, true, 90, "left"));
            defaultColumns.put("plannedEnd", new ColumnInfo("plannedEnd", Localization.getString("field.WorkItem.plannedEnd.label"), false, true, 90, "left"));
        }
        return defaultColumns;
    }

    @Override
    protected String[] getDefaultSortingKeys() {
        if (DEFAULT_SORTING_TRACKER == null) {
            DEFAULT_SORTING_TRACKER = new String[] { "created", "id" };
        }
        return DEFAULT_SORTING_TRACKER;
    }

    @Override
    protected RowData createNodeData(IJSUIObject ob) {
        return new RowData(ob);
    }

    @Override
    protected JTreeModelNode<RowData> createNodeForRemaining(String uri) {
        return new JTreeModelNode<RowData>(uri, "", "", true, null, true, null, null);
    }

    @Override
    protected JSTableColumnModel<RowData> createColumnModel(@NotNull final String key, @Nullable final String label) {
        if ("id".equals(key)) {
            return createIDColumnModel();
        }
        return new JSTableColumnModel<RowData>(this.columnsModel, getConfiguredColVisible(key), true, false, getConfiguredColWidth(key), false,
                getConfiguredColAlign(key)) {
            @Override
            public String getId() {
                return key;
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                if (label != null) {
                    builder.appendText(label);
                } else {
                    builder.appendText(TrackerTable.this.getColLabel(key));
                }
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, RowData data, IHTMLJsContainerWidget cont) {
                TrackerTable.this.renderColumnValue(builder, data, key);
            }
        };
    }

    /**
     * Cells of a work item under "outlineNumber" show the icon and outline number and stop there.
     * Other cells render the object's value for the key in short form through JSRendererFactory.
     */
    protected void renderColumnValue(IHTMLJsBuilder builder, RowData data, String key) {
        if(data.object instanceof JSWorkItem){
            JSWorkItem wi = (JSWorkItem) data.object;
            if ("outlineNumber".equals(key)) {
                wi.renderIconAndOutlineNumber(builder, false, true);
                return;
            }
            
        }else if(data.object instanceof JSRevision){
            if ("outlineNumber".equals(key)) {
                JSRendererFactory.getInstance().renderShort(builder, data.object, false);
            }

        }
        
        Object value = data.object.getValue(key);
        JSRendererFactory.getInstance().renderShort(builder, value, false);
    }

    @Override
    protected JSTableColumnModel<RowData> createIDColumnModel() {
        return new JSTableColumnModel<RowData>(this.columnsModel, getConfiguredColVisible("id"), true, false, getConfiguredColWidth("id"), true,
                "left") {
            @Override
            public String getId() {
                return "id";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.id"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, RowData data, IHTMLJsContainerWidget cont) {
                TrackerTable.this.renderId(builder, data);
            }
        };
    }

    /**
     * Casts the row object to JSWorkItem, so the id column expects work item rows. The id
     * decoration is turned on unless the workbench init data disables it, which is the same switch
     * getFieldIds checks.
     */
    protected void renderId(IHTMLJsBuilder builder, RowData data) {
        JSWorkItem workitem = (JSWorkItem) data.object;
        workitem.renderIconAndGlobalId(builder, false, !Workbench.getInstance().getInitData().disableTableIdDecoration, false);
    }

    @Override
    protected boolean isRowWithoutCells2(RowData data) {
        if (data != null && data.object != null && data.object.cannotRead()) {
            return true;    
        }
        return false;
    }

    @Override
    protected void doQuery2() {
        forceSidebarColumns();
        boolean isPrioritizationSidebar = sidebar != null && sidebar.isPrioritizationSidebar();
        if (isPrioritizationSidebar) {
            service.queryForTableWithForcedColumns(dropHeadings(actualQuery), revision, null, null, getVisibleRowsCount(), true, scope,
                    sidebar.getForcedTableColumns(), sidebar.getForcedSortingColumns(), new RPCWidgetCallback<JSUIOTableData>(null, rpcFakeWidget,
                            true) {
                        @Override
                        public void callback(JSUIOTableData data) {
                            // Drops the result when the table is no longer registered with its
                            // parents, so a late reply does not reach a removed widget.
                            if (!isRegisteredWithParents()) {
                                return;
                            }
                            dataLoaded(data);
                        }
                    });
        } else {
            queryTable(getFieldIds(), getSortingString());
        }
    }

    private void queryTable(ArrayList<String> fieldIds, String sorting) {
        // The OR of both dirty flags goes to the server; dataLoaded then reads data.defaultColumns
        // or data.defaultSortColumns only for whichever flag is set.
        service.queryForTable(dropHeadings(actualQuery), revision, sorting, fieldIds, tableColumnsDirty || tableSortingDirty, getVisibleRowsCount(),
                true, scope, new RPCWidgetCallback<JSUIOTableData>(null, rpcFakeWidget, true) {
                    @Override
                    public void callback(JSUIOTableData data) {
                        if (!isRegisteredWithParents()) {
                            return;
                        }
                        dataLoaded(data);
                    }
                });
    }

    /**
     * Heading items are excluded only when the prioritization sidebar is active. An empty or
     * whitespace query becomes "NOT type:heading"; "status:open" becomes "(status:open) AND NOT
     * type:heading", and the parentheses keep a query containing OR entirely under the AND.
     */
    protected String dropHeadings(String query) {
        if (sidebar != null && sidebar.isPrioritizationSidebar()) {
            if (StringUtils.isEmptyTrimmed(query)) {
                return "NOT type:heading";
            } else {
                return new StringBuilder("(").append(query).append(") AND NOT type:heading").toString();
            }
        } else {
            return query;
        }
    }

    @Override
    protected void dataLoaded(JSUIOTableData data) {
        rememberDefaultExParams(data);
        if (!tableColumnsDirty && !tableSortingDirty) {
            forceOutlineNumberingColumns();
        } else {
            List<JSTableColumn> columns = tableColumnsDirty ? data.defaultColumns : null;
            List<JSTableSortColumn> sortColumns = tableSortingDirty ? data.defaultSortColumns : null;
            customizeTable(columns, sortColumns);
            tableColumnsDirty = false;
            tableSortingDirty = false;
        }

        super.dataLoaded(data);
        populateSidebar(data);
        if (data.remainingItemUris == null || data.remainingItemUris.isEmpty()) {
            loadAllFinished();
        }
    }

    @Override
    protected void saveDefaultConfig(ArrayList<JSTableColumn> columns, ArrayList<JSTableSortColumn> sortingColumns) {
        service.saveTableConfig(scope, columns, sortingColumns, new RPCRegisteredCallback<Boolean>() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void callback(Boolean result) {
            }
        });
    }

    @Override
    protected void saveConfigForUser(ArrayList<JSTableColumn> columns, ArrayList<JSTableSortColumn> sortingColumns) {
        UICustomizationManager.setData("com.cydevia.tracker.tableSettings.columns", new CustomizationValueTableColumns(columns));
        UICustomizationManager.setData("com.cydevia.tracker.tableSettings.sort", new CustomizationValueTableSortColumns(sortingColumns));
    }

    @Override
    protected boolean supportsConfigSave() {
        return true;
    }

    @Override
    protected boolean supportsSaveAsDefault() {
        return canSaveTableConfigAsDefault;
    }

    @Override
    protected void resetTable() {
        this.tableColumnsDirty = true;
        this.tableSortingDirty = true;
        UICustomizationManager.clearValue("com.cydevia.tracker.tableSettings.columns");
        UICustomizationManager.setDataImmediately("com.cydevia.tracker.tableSettings.sort", null, new RPCRegisteredCallback() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void callback(Object data) {
                if (isRegisteredWithParents()) {
                    refreshTable();
                }
            }
        });
    }

    @Override
    protected void loadAvailableColumns(final RPCCallback<ColumnsConfiguration> callBack) {
        RPCCallback<TableConfigData> registeredCallback = new RPCRegisteredCallback<TableConfigData>() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void callback(TableConfigData data) {
                TrackerTable.this.canSaveTableConfigAsDefault = data.canSaveAsDefault;
                callBack.callback(new ColumnsConfiguration(data.columns, data.columnsConfigurations));
            }
        };
        service.getDataForTableCustomization(scope, registeredCallback);
    }

    @Override
    protected void loadNodesData3(ArrayList<String> uris, RPCCallback<ArrayList<IJSUIObject>> callback) {
        service.loadInstances(uris, getFieldIds(), true, scope, callback);
    }

    @Override
    protected ArrayList<String> getFieldIds() {
        LinkedHashSet<String> fieldIds = new LinkedHashSet<String>(super.getFieldIds());
        if (!Workbench.getInstance().getInitData().disableTableIdDecoration) {
            JSWorkItem fakeWi = new JSWorkItem();
            fieldIds.addAll(fakeWi.getFieldIdsForRendering());
        }
        if (sidebar != null && sidebar.isVariantSidebar()) {
            fieldIds.add(VariantConstants.VARIATION_TYPE);
        }
        return new ArrayList<String>(fieldIds);
    }

    /**
     * Puts column key at position index. If it is already there, only the tree column is set, with
     * no width or visibility change. If it is elsewhere, it is moved, widened to minWidth and made
     * visible. If it is missing, a new column is created, widened and inserted. For example, with
     * [title, id, status], key id and index 0, the result is [id, title, status]. Callers pass -1
     * as minWidth, which leaves widths of zero or more as they are.
     */
    private void forceColumn(String key, int index, int minWidth, boolean forTree) {
        List<JSTableColumnModel<RowData>> columns = this.columnsModel.columns();
        if (columns.size() > index && key.equals(columns.get(index).getId())) {
            if (forTree && key.equals(columns.get(index).getId())) {
                this.columnsModel.setColumnForTree(columns.get(index));
            }

            return;
        }

        for (JSTableColumnModel<RowData> column : columns) {
            if (key.equals(column.getId())) {
                // Changing the list inside the for-each loop is followed right away by a return,
                // so the iteration never continues over the changed list.
                columns.remove(column);
                columns.add(index, column);
                if (column.getWidth() < minWidth) {
                    column.setWidth(minWidth);
                }

                column.setVisible(true);
                if (forTree) {
                    this.columnsModel.setColumnForTree(column);
                }

                return;
            }
        }

        JSTableColumnModel<RowData> newColumn = createColumnModel(key, null);
        // A newly created column keeps its configured visibility; unlike a moved column, it is not
        // forced visible.
        if (minWidth > newColumn.getWidth()) {
            newColumn.setWidth(minWidth);
        }

        columns.add(index, newColumn);
        if (forTree) {
            this.columnsModel.setColumnForTree(newColumn);
        }

    }

    @Override
    protected void customizeTable(@Nullable List<JSTableColumn> defaultColumns, @Nullable List<JSTableSortColumn> defaultSortColumns) {
        super.customizeTable(defaultColumns, defaultSortColumns);
        forceOutlineNumberingColumns();
        forceSidebarColumns();
    }

    /**
     * Returns false here, so the id column leads. A subclass that returns true makes outlineNumber
     * the first and tree column instead.
     */
    protected boolean usesOutlineNumbering(){
        return false;
    }

    protected void forceOutlineNumberingColumns() {
        // drop the current first-level rows before the columns are rearranged
        this.model.getRootNode().setChildren(new ArrayList<JTreeModelNode<RowData>>());

        // Without outline numbering, a leading outlineNumber column left from an earlier layout is
        // removed before id is moved to position 0 and marked as the tree column.
        if(usesOutlineNumbering()){
            forceColumn("outlineNumber", 0, -1, true);
        }else{
            removeColumnIfFirst("outlineNumber");
            forceColumn("id", 0, -1, true);
        }

        List<JSTableColumnModel<RowData>> reorderedColumns = new ArrayList<JSTableColumnModel<RowData>>(columnsModel.columns());
        columnsModel.columns().clear();
        columnsModel.columns().addAll(reorderedColumns);
    }

    /**
     * Registers a callback so the sidebar can ask for the data later; it captures this load's
     * data, not the latest. The approvals and prioritization sidebars are filled right away.
     */
    private void populateSidebar(final JSUIOTableData data) {
        if (this.sidebar != null) {
            this.sidebar.setDataCallback(new SidebarPanelBridge.SidebarDataCallback() {
                @Override
                public void loadData() {
                    loadSidebarData(data);
                }
            });
            if (this.sidebar.getSidebarId().equals("approvals")) {
                loadSidebarData(data);
            }
            if (this.sidebar.getSidebarId().equals("prioritization")) {
                loadSidebarData(data);
            }
        }
    }

    /**
     * Only a TrackerSidebarPanelContextImpl context receives the query, scope and table data; any
     * other context type is left unchanged.
     */
    private void loadSidebarData(final JSUIOTableData data) {
        SidebarPanelContext context = sidebar.getContext();
        if(context instanceof TrackerSidebarPanelContextImpl){      
            TrackerSidebarPanelContextImpl apTableContext = ((TrackerSidebarPanelContextImpl) context);
            apTableContext.setQuery(actualQuery);
            apTableContext.setScope(scope);
            apTableContext.setTable(data);
        }
    }

}
