/*
 * Work item table used inside the picker popup, with single selection, no text wrapping, no saved
 * configurations and a fixed default column set. Queries go through the work item service with the
 * table's current query, sort, field list, visible row count and scope. Results reach dataLoaded
 * only while the widget is still attached. Node data is loaded through the object service, and the
 * type and id fields are added whenever a field list exists.
 */
package com.cydevia.alm.tracker.web.js.internal.wipicker;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.tracker.web.js.internal.treetable.TrackerTable;
import com.cydevia.alm.ui.client.model.PObjectDataService;
import com.cydevia.alm.ui.client.model.PObjectDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.tracker.WorkItemDataService;
import com.cydevia.alm.ui.client.tracker.WorkItemDataServiceAsync;
import com.cydevia.portal.js.viewers.treetable.JSUIOQueryTable;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableColumn;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableSortColumn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PickerTable extends TrackerTable {

    /**
     * Built once on first request and shared by all picker tables; a LinkedHashMap keeps the
     * columns in insertion order: type, title, status, assignee, author, project.
     */
    private static Map<String, JSUIOQueryTable.ColumnInfo> defaultColumns;

    protected final WorkItemDataServiceAsync workItemDataService = CydeviaRPCRB.setTo(GWT.<WorkItemDataService> create(WorkItemDataService.class));
    protected final PObjectDataServiceAsync service = CydeviaRPCRB.setTo(GWT.<PObjectDataService> create(PObjectDataService.class));

    public PickerTable(boolean selectOnLoad) {
        // Single selection, so the picker's nodesSelected listener receives at most one row per
        // selection.
        model.setMultiselectable(false);
    }

    @Override
    protected boolean hasWrapText() {
        return false;
    }
    
    @Override
    protected boolean hasSavedConfigurations() {
        return false;
    }

    @Override
    protected void forceOutlineNumberingColumns() {
    }

    @Override
    protected Map<String, JSUIOQueryTable.ColumnInfo> getDefaultColumns() {
        if (defaultColumns == null) {
            defaultColumns = new LinkedHashMap<String, JSUIOQueryTable.ColumnInfo>();
            // Widths here are 60 for type, 400 for title, 45 for status and 90 for each of the
            // last three columns.
            defaultColumns.put("type", new JSUIOQueryTable.ColumnInfo("type", Localization.getString("definition.type"), true, false, 60, "left"));
            defaultColumns.put("title", new JSUIOQueryTable.ColumnInfo("title", Localization.getString("definition.title"), true, false, 400, "left"));
            defaultColumns.put("status", new JSUIOQueryTable.ColumnInfo("status", Localization.getString("definition.status"), true, true, 45, "center"));
            defaultColumns.put("assignee", new JSUIOQueryTable.ColumnInfo("assignee", Localization.getString("definition.assignee"), true, false, 90, "left"));
            defaultColumns.put("author", new JSUIOQueryTable.ColumnInfo("author", Localization.getString("definition.author"), true, true, 90, "left"));
            defaultColumns.put("project", new JSUIOQueryTable.ColumnInfo("project", Localization.getString("definition.project"), true, true, 90, "left"));

        }
        return defaultColumns;
    }

    @Override
    protected void doQuery2() {
        // Sends the current query to the work item service and limits the result to the visible
        // row count; the answer arrives asynchronously through the callback below.
        workItemDataService.queryForTable(actualQuery, getSortingString(), getFieldIds(), false, getVisibleRowsCount(), true, scope, new RPCWidgetCallback<JSUIOTableData>(null, rpcFakeWidget, true) {
            @Override
            public void callback(JSUIOTableData uioTableData) {
                // The popup may have closed before the answer arrives; in that case the data is
                // discarded rather than loaded into a detached table.
                if (!isRegisteredWithParents())
                    return;
                dataLoaded(uioTableData);
            }
        });
    }

    @Override
    protected void loadNodesData3(ArrayList<String> uris, RPCCallback<ArrayList<IJSUIObject>> callback) {
        // Type and id are added when missing so that every loaded row carries them; when
        // getFieldIds returns null the service is called with null and nothing is added.
        ArrayList<String> fieldIds = getFieldIds();
        if (fieldIds != null) {
            if (!fieldIds.contains("type")) {
                fieldIds.add("type");
            }
            if (!fieldIds.contains("id")) {
                fieldIds.add("id");
            }
        }
        service.loadInstances(uris, fieldIds, null, true, callback);
    }
    
    /**
     * Configuration saving is switched off for this table, and saveConfigForUser below does
     * nothing.
     */
    @Override
    protected boolean supportsConfigSave() {
        return false;
    }
    @Override
    protected boolean supportsSaveAsDefault() {
        return false;
    }
    
    @Override
    protected void saveConfigForUser(ArrayList<JSTableColumn> columns, ArrayList<JSTableSortColumn> sortingColumnss) {
    }
}
