/*
 * A flat table of users that loads its rows through the asynchronous user data RPC service.
 * queryInstances sends the scope, the current query text, the sorting string, the field ids and
 * the visible row count. loadNodesData3 fetches full user objects for given uris. The column map
 * is built once and shared by every instance. loadChildren does nothing, so rows never expand.
 * setScope clears the query and reloads.
 */
package com.cydevia.alm.projects.web.js.internal.table;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.ui.client.model.UserDataService;
import com.cydevia.alm.ui.client.model.UserDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.portal.js.viewers.treetable.JSUIOQueryTable;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class UsersTable extends JSUIOQueryTable<JSUser> {
    /**
     * Static, so it is built once, on the first getDefaultColumns call, and reused by every
     * UsersTable.
     */
    private static Map<String, ColumnInfo> defaultColumns;
    private final UserDataServiceAsync service = (UserDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(UserDataService.class));

    public UsersTable() {
        createDefaultTable();
        init();
    }

    @Override
    protected Map<String, ColumnInfo> getDefaultColumns() {
        if (defaultColumns == null) {

            defaultColumns = new LinkedHashMap<String, ColumnInfo>();
            
            // Insertion order fixes the column order: id, name, email, description, roles, then
            // time-splitAssignments.
            defaultColumns.put("id", new ColumnInfo("id", Localization.getString("definition.id"), true, true, 120, "left"));//$NON-NLS-1$ //$NON-NLS-2$
            defaultColumns.put("name", new ColumnInfo("name", Localization.getString("definition.name"), true, false, 120, "left")); //$NON-NLS-1$
            defaultColumns.put("email", new ColumnInfo("email",  Localization.getString("administration.userManagement.field.email"), true, false, 120, "left")); //$NON-NLS-1$ 
            defaultColumns.put("description", new ColumnInfo("description", Localization.getString("definition.description"), true, false, 200, "left")); //$NON-NLS-1$
            defaultColumns.put("roles", new ColumnInfo("roles", Localization.getString("definition.roles"), true, false, 200, "left")); //$NON-NLS-1$
            // The widest column, at 300, holds the percentual assignments.
            defaultColumns.put("time-splitAssignments", new ColumnInfo("time-splitAssignments", Localization.getString("administration.userManagement.field.percentualAssignments") , true, false, 300, "left"));
        }
        return defaultColumns;
    }

    @Override
    protected void loadChildren(JTreeModelNode<JSUser> parent, RPCCallback  callback) {
        // users have no child rows
    }
    
    @Override
    protected ArrayList<String> getFieldIds() {
        ArrayList<String> result = super.getFieldIds();

        // The id field is always requested, even when its column is hidden; the check prevents a
        // duplicate.
        if (!result.contains("id")) {
            result.add("id");            
        }

        return result;
    }

    @Override
    protected void queryInstances(RPCCallback<JSUIOTableData> callback) {
        // Unlike RolesTable, this sends the query text and the sorting string, so searches and
        // sorts are applied on the server.
        service.getUsers(this.scope, this.actualQuery, this.getSortingString(), getFieldIds(), getVisibleRowsCount(), true, callback);
    }


    @Override
    protected void loadNodesData3(final ArrayList<String> uris, final RPCCallback<ArrayList<IJSUIObject>> callback) {
        // The uris come from the nodes being loaded; the same field ids are requested as for the
        // query.
        service.loadUsers(this.scope, uris, getFieldIds(), true, callback);
    }

    @Override
    protected JTreeModelNode<JSUser> createNodeForRemaining(String uri) {
        // A placeholder node keyed by the uri, with empty text and no data object.
        return new JTreeModelNode<JSUser>(uri, "", "", true, null, true, null, null);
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
        return "User"; //$NON-NLS-1$
    }
}
