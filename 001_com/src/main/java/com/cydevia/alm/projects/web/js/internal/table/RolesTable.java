/*
 * A table of roles that loads its rows through the asynchronous user data RPC service.
 * queryInstances fetches the role list for the current scope. loadNodesData2 then requests full
 * data for the given nodes by their labels and copies each result onto its node, matching them by
 * position. The column map is built once and shared by every instance. setScope clears the query
 * and reloads the table.
 */
package com.cydevia.alm.projects.web.js.internal.table;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.ui.client.model.UserDataService;
import com.cydevia.alm.ui.client.model.UserDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.viewers.treetable.JSUIOQueryTable;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSRole;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RolesTable extends JSUIOQueryTable<JSRole> {
    /**
     * Static, so it is built once, by whichever instance first calls getDefaultColumns, and then
     * reused by every RolesTable.
     */
    private static Map<String, ColumnInfo> defaultColumns;
    /**
     * The GWT-created proxy is passed through CydeviaRPCRB.setTo, and the result is cast back to
     * the async interface used for all calls below.
     */
    private final UserDataServiceAsync service = (UserDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(UserDataService.class));

    public RolesTable() {
        createDefaultTable();
        init();
    }

    @Override
    protected Map<String, ColumnInfo> getDefaultColumns() {
        // Lazy build, so the canUsePDI flag is read only on this first call and later changes to
        // it do not alter the cached columns.
        if (defaultColumns == null) {

            defaultColumns = new LinkedHashMap<String, ColumnInfo>();

            // LinkedHashMap keeps insertion order, so the columns appear as id, then defaultView
            // when allowed, then users.
            defaultColumns.put("id", new ColumnInfo("id", Localization.getString("definition.id"), true, true, 120, "left")); 

            if (Workbench.getInstance().getInitData().canUsePDI) {
                defaultColumns.put("defaultView", new ColumnInfo("defaultView", Localization.getString("administration.userManagement.defaultView"), true, true, 180, "left"));
            }

            defaultColumns.put("users", new ColumnInfo("users", Localization.getString("definition.users"), true, false, 400, "left")); 
        }


        return defaultColumns;
    }

    @Override
    protected ArrayList<String> getFieldIds() {
        ArrayList<String> result = super.getFieldIds();

        // The id field is always requested, even when the id column is hidden; the contains check
        // prevents adding it twice.
        if (!result.contains("id")) {
            result.add("id");            
        }

        return result;
    }
    
    @Override
    protected void queryInstances(RPCCallback<JSUIOTableData> callback) {
        // Unlike UsersTable, no query text or sorting string is sent; only the scope, fields and
        // visible row count.
        service.getRoles(this.scope, getFieldIds(), getVisibleRowsCount(), callback);
    }

    @Override
    protected void loadNodesData2(final List<JTreeModelNode<JSRole>> nodes, final RPCCallback callback) {
        // Returns without invoking the callback when the table is no longer attached to its
        // parents.
        if (!isRegisteredWithParents()) {
            return;
        }

        final ArrayList<String> ids = new ArrayList<String>();
        final List<JTreeModelNode<JSRole>> requestedNodes = new ArrayList<JTreeModelNode<JSRole>>();
        for (JTreeModelNode<JSRole> jTreeModelNode : nodes) {
            // Labels are used as role ids; nodes with a null or empty label are neither requested
            // nor updated.
            if (jTreeModelNode.getLabel() != null && !jTreeModelNode.getLabel().isEmpty()) {
                ids.add(jTreeModelNode.getLabel());
                requestedNodes.add(jTreeModelNode);
            }
        }

        RPCRegisteredCallback callback2 = new RPCRegisteredCallback(callback) {
            @Override
            @SuppressWarnings("unchecked")
            public void callback(Object data) {

                // Checked again because the table can be detached while the RPC is in flight.
                if (!isRegisteredWithParents()) {
                    // no longer registered with parents, so the result is no longer needed
                    return;
                }

                List<JSRole> list = (List<JSRole>) data;
                Iterator<JSRole> listIter = list.iterator();

                // Results are matched to requestedNodes by position, not by id. For example, with
                // nodes [a, b, c] and a two-element reply, a and b get data and c keeps its old
                // data; extra results are ignored.
                for (JTreeModelNode<JSRole> nodesNext : requestedNodes) {
                    if (listIter.hasNext()) {
                        IJSUIObject iterNext = listIter.next();
                        nodesNext.setData(createNodeData(iterNext));

                        // A null entry still has its data set through createNodeData, but its
                        // selectable state is left unchanged.
                        if (iterNext != null) {
                            // Roles the user cannot read stay visible but cannot be selected.
                            nodesNext.setSelectable(!iterNext.cannotRead());
                        }
                    }

                }
                updateStatusRow(false);
                // The parent callback receives the raw result list after the status row is
                // refreshed.
                executeParentCallback(data);
            }
        };

        // The actual RPC is made in loadNodesData3, with the wrapped callback.
        loadNodesData3(ids, callback2);
    }

    @Override
    protected void loadNodesData3(final ArrayList<String> ids, final RPCCallback<ArrayList<IJSUIObject>> callback) {
        service.loadRoles(this.scope, ids, getFieldIds(), true, callback);
    }

    @Override
    protected JTreeModelNode<JSRole> createNodeForRemaining(String uri) {
        // A placeholder node keyed by the uri, with empty text and no data object.
        return new JTreeModelNode<JSRole>(uri, "", "", true, null, true, null, null);
    }

    @Override
    public void setScope(IScope scope) { 
        super.setScope(scope);
        // Clears the previous query so the new scope starts unfiltered before doQuery reloads.
        this.actualQuery = "";
        this.doQuery();
    }

    @Override
    protected String getPrototypeName() {
        return "Role";
    }
}
