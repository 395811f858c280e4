/*
 * Lists portal views in a flat table that cannot be sorted. The constructor builds the table and
 * initializes it. When the base class calls doQuery2, the views for the current navigation context
 * are fetched asynchronously, and dataLoaded turns each returned item into one closed row under
 * the model root and reports the row count as status HTML. The column definitions are built once
 * and kept in a static map that every instance shares.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.projects.web.shared.JSHat;
import com.cydevia.alm.ui.client.navigation.PortalDataService;
import com.cydevia.alm.ui.client.navigation.PortalDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.treetable.JSUIOQueryTable;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ViewsTable extends JSUIOQueryTable<JSHat> {
    /**
     * Filled lazily on the first getDefaultColumns call and then shared by all instances, so the
     * localized column titles are resolved only once.
     */
    private static Map<String, ColumnInfo> defaultColumns;
    
    /**
     * Each table gets its own RPC proxy, and the proxy is passed through CydeviaRPCRB.setTo before
     * it is stored.
     */
    private final PortalDataServiceAsync service = CydeviaRPCRB.setTo(GWT.create(PortalDataService.class));

    public ViewsTable() {
        super();
        createDefaultTable();
        init();
    }
    
    @Override
    protected boolean hasConfigManager() {
        return false;
    }
    
    @Override
    protected Map<String, ColumnInfo> getDefaultColumns() {
        if (defaultColumns == null) {
            // A LinkedHashMap keeps the put order, so the columns stay in the sequence id, name,
            // scope, roles.
            defaultColumns = new LinkedHashMap<String, ColumnInfo>();
            defaultColumns.put("id", new ColumnInfo("id", Localization.getString("definition.id"), true, true, 130, "left"));
            defaultColumns.put("name", new ColumnInfo("name", Localization.getString("definition.name"), true, false, 130, "left"));
            defaultColumns.put("scope", new ColumnInfo("scope", Localization.getString("definition.scope"), true, false, 130, "left"));
            defaultColumns.put("roles", new ColumnInfo("roles", Localization.getString("administration.portal.limitedToRoles"), true, false, 200,
                    "left"));
        }
        return defaultColumns;
    }
    
    @Override
    protected JTreeModelNode<JSHat> createNodeForRemaining(String uri) {
        return null;
    }

    @Override
    protected String getPrototypeName() {
        return "hat";
    }

    @Override
    protected boolean isSortingEnabled(@NotNull String column) {
        // Sorting is off for every column, so rows keep the order in which the service returned
        // them.
        return false;
    }

    @Override
    protected void doQuery2() {
        // No query text is sent; the request depends only on the current navigation context. The
        // callback runs later, when the asynchronous response arrives.
        service.getViews(NavigationControler.getInstance().getCurrentContext(), new RPCRegisteredCallback<ArrayList<JSHat>>() {

            @Override
            public void callback(ArrayList<JSHat> result) {
                dataLoaded(result);
            }
        });
    }

    /**
     * Builds a row node keyed by the item's id, with cell data from createNodeData, attaches it to
     * this table's model and marks it closed.
     */
    private JTreeModelNode<JSHat> createModelNode(JSHat hat) {
        JTreeModelNode<JSHat> modelNode = new JTreeModelNode<JSHat>(hat.getId(), "", "", true,
                null, true,
                createNodeData(hat),
                null);

        modelNode.setModel(model);
        modelNode.setOpen(false);
        return modelNode;
    }

    protected void dataLoaded(ArrayList<JSHat> data) {
        JTreeModelNode<JSHat> root = model.getRootNode();

        List<JTreeModelNode<JSHat>> rows = new ArrayList<JTreeModelNode<JSHat>>();
        for (JSHat job: data) {
            rows.add(createModelNode(job));
        }
        // Each load gives the root a list built only from this result, so rows from an earlier
        // load are not merged in.
        root.setChildren(rows);

        int count = data.size();
        HTMLBuilder builder = new HTMLBuilder();
        // The status text counts the items received; for example, three views give
        // appendCountStatusHTML a count of 3.
        appendCountStatusHTML(builder, count);

        ViewsTable.this.fireResultChanged(builder.toString(), true);
    }
}
