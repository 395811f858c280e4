/*
 * Adapts a query table model to the JS tree-table base class. The constructor builds columns from
 * the model's default columns, runs the base setup and loads the first data. A model listener
 * turns node selections into row IDs for the selection listener. Queries and row loads go to the
 * table model, and the rows that come back are wrapped as WrappedJSUIObject. Rows the first query
 * did not load become placeholder nodes with no data, so selection falls back to the node's label
 * for them.
 */
package com.cydevia.alm.client.widget.table;

import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.table.SharedQueryTableData;
import com.cydevia.alm.shared.widget.table.SharedQueryTableModel;
import com.cydevia.alm.shared.widget.table.SharedTableColumn;
import com.cydevia.alm.shared.widget.table.SharedTableRow;
import com.cydevia.alm.shared.widget.table.SharedTableSelectionListener;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.portal.js.viewers.treetable.JSUIOQueryTable;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WrappedJSUIOQueryTable extends JSUIOQueryTable<WrappedJSUIObject> {
    	
    private Map<String, ColumnInfo> defaultColumns;
    private SharedTableSelectionListener selectionListener;
    
    public WrappedJSUIOQueryTable(@NotNull SharedQueryTableModel tableModel) {
        super(null, tableModel);
        // A model with no default columns is rejected, which also means createIDColumnModel can
        // always read index 0.
        if (tableModel.getDefaultColumns().isEmpty()) {
            throw new IllegalArgumentException("tableModel has no columns");
        }
        // Builds the table, initializes it, then loads data with updateTable, in that order. The
        // selection listener is added only after the first load.
        createDefaultTable();
        init();
        updateTable(null);
        getModel().addModelListener(new JTreeModel.DefaultTreeModelListener<WrappedJSUIObject>() {
            @Override
            public void nodesSelected(Set<JTreeModelNode<WrappedJSUIObject>> selectedNodes) {
                // notNull protects handleNodesSelected from a null set passed in by the model.
                handleNodesSelected(ObjectUtils.notNull(selectedNodes));
            }
        });
    }
    
    protected void handleNodesSelected(@NotNull Set<JTreeModelNode<WrappedJSUIObject>> selectedNodes) {
        // Without a listener the selection is not even resolved to a row ID.
        if (selectionListener!=null) {
            String selectedRowID = getSelectedRowID(selectedNodes);
            selectionListener.selected(selectedRowID);
        }
    }

    /**
     * @return null if no selection, row ID if record selected and not loaded or record ID
     */
    @Nullable
    private String getSelectedRowID(@NotNull Set<JTreeModelNode<WrappedJSUIObject>> selectedNodes) {
        // Only the first node the set's iterator returns is used, so with several nodes selected
        // the result depends on the set's order.
        if (!selectedNodes.isEmpty()) {
            JTreeModelNode<WrappedJSUIObject> selectedNode = selectedNodes.iterator().next();
            WrappedJSUIObject data = selectedNode.getData();
            // Placeholder nodes from createNodeForRemaining have no data, so for them the node's
            // label is returned instead of a row ID.
            return data!=null?data.getRowID():selectedNode.getLabel();
        }
        return null;
    }

    public void setSelectionListener(@Nullable SharedTableSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * @return null if no selection, row ID if record selected and not loaded or record ID
     */
    @Nullable
    public String getSelectedRowID() {
        return getSelectedRowID(getModel().getSelectedNodes());
    }
    
    @Override
    protected String getPrototypeName() {
        return "TestRecord";
    }

    @Override
    protected Map<String, ColumnInfo> getDefaultColumns() {
        // Built once and then cached. The LinkedHashMap keeps the model's column order. If two
        // columns share an ID, the later ColumnInfo replaces the earlier one but keeps the first
        // one's position.
        if (defaultColumns == null) {
            defaultColumns = new LinkedHashMap<String, ColumnInfo>();
            List<SharedTableColumn> defaultCols = new ArrayList<SharedTableColumn>(tableModel.getDefaultColumns());
            for (SharedTableColumn column : defaultCols) {
                String columnID = column.getColumnId();
                defaultColumns.put(columnID, new ColumnInfo(columnID, column.getColumnLabel(), true, true, column.getInitialColumnWidth(), "left")); //NON-NLS-1$
            }
        }
        return defaultColumns;
    }

    @Override
    protected JSTableColumnModel<WrappedJSUIObject> createIDColumnModel() {
        // The first default column becomes the ID column; the constructor check ensures it exists.
        return createColumnModel(tableModel.getDefaultColumns().get(0).getColumnId(), null);
    }

    @Override
    protected JTreeModelNode<WrappedJSUIObject> createNodeForRemaining(String uri) {
        // Placeholder node for a row that has not been loaded yet; its data is null.
        return new JTreeModelNode<WrappedJSUIObject>(uri, "", "", true, null, true, null, null); //NON-NLS-1$ //NON-NLS-2$
    }

    @Override
    protected void queryInstances(final RPCCallback<JSUIOTableData> callback) {
        // Asks the model for as many rows as the table can show. Fully loaded rows are wrapped
        // right away, and the rest are passed on as IDs to load later through loadNodesData3.
        tableModel.query(getVisibleRowsCount(), new RPCCallback<SharedQueryTableData>() {

            @Override
            public void callback(SharedQueryTableData result) {
                JSUIOTableData data = new JSUIOTableData();
                data.hardLimit = 50000;
                data.fullLoadedItems = new ArrayList<IJSUIObject>();
                for (SharedTableRow row : result.getLoadedRows()) {
                    data.fullLoadedItems.add(new WrappedJSUIObject(row));
                }
                data.remainingItemUris = new ArrayList<String>(result.getRemainingRowIDs());
                // The base callback gets the data before sizeChanged is called.
                callback.callback(data);
                sizeChanged();
            }
        });
    }

    @Override
    protected boolean isNodeUri(@NotNull String nodeLabel) {
        // Every node label is treated as a URI.
        return true;
    }
    
    @NotNull
    private ArrayList<IJSUIObject> toJSObjects(@NotNull List<SharedTableRow> rows) {
        ArrayList<IJSUIObject> result = new ArrayList<IJSUIObject>();
        for (SharedTableRow row : rows) {
            result.add(new WrappedJSUIObject(row));
        }
        return result;
    }

    @Override
    protected void loadNodesData3(ArrayList<String> uris, final RPCCallback<ArrayList<IJSUIObject>> callback) {
        // Loads the requested row IDs through the model and wraps each returned row before handing
        // the list back.
        tableModel.loadRows(uris, new RPCCallback<List<SharedTableRow>>() {
            @Override
            public void callback(List<SharedTableRow> rows) {
                ArrayList<IJSUIObject> loadedRows = toJSObjects(rows);
                callback.callback(loadedRows);
            }
        });
    }

    protected void dataLoaded(JSUIOTableData data){
        super.dataLoaded(data);
        // After each load the first top-level node is selected, if any exists. An empty result
        // selects nothing.
        initializeSelection();
    }
    
    private void initializeSelection() {
        List<JTreeModelNode<WrappedJSUIObject>> topLevelNodes = model.getRootNode().getChildren();
        if (!topLevelNodes.isEmpty()) {
            topLevelNodes.get(0).select(false);
        }
    }
    
}
