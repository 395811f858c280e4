/*
 * Query table of time points that fetches rows through an RPC service. queryInstances sends the
 * sort string, the field ids, the visible row count and the current scope, but no query text. The
 * default columns are built once into a static map and the default sort is on "time". The field
 * list always holds "id" and "name". setScope clears actualQuery and runs the query again, so the
 * rows follow the new scope.
 */
package com.cydevia.alm.tracker.web.js.internal.treetable;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.tracker.web.internal.shared.JSTimePoint;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.tracker.TimePointsDataService;
import com.cydevia.alm.ui.client.tracker.TimePointsDataServiceAsync;
import com.cydevia.portal.js.viewers.treetable.JSUIOQueryTable;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class TimePointsTable extends JSUIOQueryTable<JSTimePoint> {

    /**
     * Static and shared by all instances; filled on the first getDefaultColumns call and then
     * reused.
     */
    private static Map<String, JSUIOQueryTable.ColumnInfo> defaultColumns;

    /**
     * One service proxy per table, created through GWT.create and passed through
     * CydeviaRPCRB.setTo before use.
     */
    private final TimePointsDataServiceAsync service = (TimePointsDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(TimePointsDataService.class));

    public TimePointsTable() {
        createDefaultTable();
        init();
    }

    @Override
    protected Map<String, JSUIOQueryTable.ColumnInfo> getDefaultColumns() {
        if (defaultColumns == null) {
            defaultColumns = new LinkedHashMap<>();
            // Insertion order fixes the default column order: id, name, time,
            // earliestPlannedStart, closed, scope, description.
            defaultColumns.put("id", new JSUIOQueryTable.ColumnInfo("id", Localization.getString("definition.id"), true, true, 90, "left"));
            defaultColumns.put("name", new JSUIOQueryTable.ColumnInfo("name", Localization.getString("definition.name"), true, false, 150, "left"));
            defaultColumns.put("time", new JSUIOQueryTable.ColumnInfo("time", Localization.getString("definition.time"), true, false, 90, "left"));
            defaultColumns.put("earliestPlannedStart", new JSUIOQueryTable.ColumnInfo("earliestPlannedStart", Localization.getString( "administration.workItems.earliestPlannedStart"), true, false, 140, "left"));
            defaultColumns.put("closed", new JSUIOQueryTable.ColumnInfo("closed", Localization.getString( "administration.workItems.closed"), true, false, 90, "left"));
            defaultColumns.put("scope", new JSUIOQueryTable.ColumnInfo("scope", Localization.getString("definition.scope"), true, false, 90, "left"));
            defaultColumns.put("description", new JSUIOQueryTable.ColumnInfo("description", Localization.getString( "definition.description"), true, false, 300, "left"));

        }
        return defaultColumns;
    }

    @Override
    protected ArrayList<String> getFieldIds() {
        ArrayList<String> result = super.getFieldIds();
        // Each key is added only when absent: [] becomes ["id", "name"], and ["name"] becomes
        // ["name", "id"].
        if (!result.contains("id")) {
            result.add("id");
        }
        if (!result.contains("name")) {
            result.add("name");
        }
        return result;
    }

    @Override
    protected String[] getDefaultSortingKeys() {
        return new String[] {"time" };
    }

    @Override
    protected void queryInstances(final RPCCallback<JSUIOTableData> callback) {
        // The result goes to the given callback; the third argument is always null here.
        service.getTimePoints(getSortingString(), getFieldIds(), null, getVisibleRowsCount(), this.scope, callback);
    }

    @Override
    protected JTreeModelNode<JSTimePoint> createNodeForRemaining(final String uri) {
        return new JTreeModelNode<>(uri, "", "", true, null, true, null, null);
    }

    @Override
    public void setScope(IScope scope) {
        super.setScope(scope);
        // actualQuery is reset before doQuery so that the request made for the new scope starts
        // from an empty query id.
        actualQuery = "";
        doQuery();
    }

    @Override
    protected String getPrototypeName() {
        return "TimePoint";
    }

}
