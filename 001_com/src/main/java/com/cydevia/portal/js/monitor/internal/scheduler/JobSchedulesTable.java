/*
 * Shows job schedules from the jobs RPC service as a tree table, with each schedule's children
 * nested under its row. A scope change runs doQuery, which starts progress and asks the service
 * for the scope's schedules. When the reply arrives, dataLoaded builds a model node for every
 * schedule, recursing into children, and replaces the root's children wholesale. It then updates
 * the item count and the status row. The column set is built once into a static map that all
 * instances share.
 */
package com.cydevia.portal.js.monitor.internal.scheduler;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.ui.client.jobs.JobsService;
import com.cydevia.alm.ui.client.jobs.JobsServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.portal.internal.shared.navigation.InitData;
import com.cydevia.portal.js.viewers.treetable.JSUIOQueryTable;
import com.cydevia.portal.monitor.internal.shared.jobs.JSJobSchedule;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JobSchedulesTable extends JSUIOQueryTable<JSJobSchedule> {
    /**
     * Built lazily on the first getDefaultColumns call and shared by every instance, so whether a
     * "node" column exists is decided by InitData.nodeId at that first call only.
     */
    private static Map<String, ColumnInfo> defaultColumns = null;

    private final JobsServiceAsync service = (JobsServiceAsync) CydeviaRPCRB.setTo(GWT.create(JobsService.class));

    public JobSchedulesTable() {
        super();
        createDefaultTable();
        getModel().setMultiselectable(true);
        // Selection is switched off both before and after init(), so it ends up off whatever
        // init() sets in between.
        getTable().setSelectionAllowed(false);
        init();
        getTable().setSelectionAllowed(false);
    }

    @Override
    protected String getPrototypeName() {
        return "Jobs";
    }

    @Override
    protected Map<String, ColumnInfo> getDefaultColumns() {
        if (defaultColumns == null) {
            // LinkedHashMap keeps insertion order: id, label, name, scope, the optional node
            // column, then cronExpression.
            defaultColumns = new LinkedHashMap<String, ColumnInfo>();
            defaultColumns.put("id", new ColumnInfo("id", Localization.getString("definition.id"), false, false, 90,
                    "left"));
            defaultColumns.put("label", new ColumnInfo("label", Localization.getString("definition.name"), true, false,
                    200, "left"));
            defaultColumns.put("name", new ColumnInfo("name", Localization.getString("definition.worker"), true, false,
                    160, "left"));
            defaultColumns.put("scope", new ColumnInfo("scope", Localization.getString("definition.scope"), true,
                    false, 100, "left"));
            // The node column is added only when InitData.nodeId is non-null while the cache is
            // being built.
            if (InitData.nodeId != null) {
                defaultColumns.put("node", new ColumnInfo("node", Localization.getString("form.monitor.node"), true, false,
                        70, "left"));
            }
            defaultColumns.put("cronExpression",
                    new ColumnInfo("cronExpression", Localization.getString("form.monitor.cronExpression"), true, false, 140, "left"));
        }
        return defaultColumns;
    }

    @Override
    protected JSTableColumnModel<JSJobSchedule> createIDColumnModel() {
        // A null label makes renderColumnHeader fall back to getColLabel("id").
        return createColumnModel("id", null);
    }

    @Override
    protected JSTableColumnModel<JSJobSchedule> createColumnModel(@NotNull final String key, @Nullable final String label) {
        return new JSTableColumnModel<JSJobSchedule>(columnsModel, getConfiguredColVisible(key), false, false,
                getConfiguredColWidth(key), false, getConfiguredColAlign(key)) {
            @Override
            public String getId() {
                return key;
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                if (label != null) {
                    builder.appendText(label);
                } else {
                    builder.appendText(JobSchedulesTable.this.getColLabel(key));
                }
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSJobSchedule data, IHTMLJsContainerWidget container) {
                // Only the cronExpression cell is struck through, and only when the row's
                // "disabled" value is true. The cast is unboxed only in that column, so each row
                // must carry a non-null Boolean there.
                boolean strikeThrough = "cronExpression".equals(key) && (Boolean) data.getValue("disabled");
                if (strikeThrough) {
                    builder.appendElementStart("strike", null, null, null);
                }
                Object value = data.getValue(key);
                // The value is rendered in short form between the optional strike start and end
                // tags.
                JSRendererFactory.getInstance().renderShort(builder, value, false);
                if (strikeThrough) {
                    builder.appendElementEnd("strike");
                }
            }
        };
    }

    @Override
    public String getSortingString() {
        return "~name";
    }

    @Override
    protected JTreeModelNode<JSJobSchedule> createNodeForRemaining(String uri) {
        // Placeholder node with empty labels and no data.
        return new JTreeModelNode<JSJobSchedule>(uri, "", "", true, null, true, null, null);
    }

    @Override
    public void setScope(IScope scope) {
        super.setScope(scope);
        // Each scope change re-queries the server at once.
        doQuery();
    }

    @Override
    protected boolean hasConfigManager() {
        return false;
    }

    @Override
    protected void doQuery() {
        startProgress();
        service.getJobSchedules(scope, new RPCRegisteredCallback<ArrayList<JSJobSchedule>>() {
            @Override
            public void callback(ArrayList<JSJobSchedule> data) {
                dataLoaded(data);
            }
        });
    }

    private JTreeModelNode<JSJobSchedule> createModelNode(JSJobSchedule job) {
        // The node's readable flag is the inverse of cannotRead().
        JTreeModelNode<JSJobSchedule> modelNode = new JTreeModelNode<JSJobSchedule>(job.getUri(), "", "", !job.cannotRead(), null,
                true, createNodeData(job), null);
        boolean hasChildren = !job.getChildren().isEmpty();
        // Each node, nested ones included, is attached to this table's model and starts collapsed.
        modelNode.setModel(model);
        modelNode.setOpen(false);
        if (hasChildren) {
            // Children are built depth-first through recursion, so a whole subtree exists before
            // the parent is returned.
            for (JSJobSchedule child : job.getChildren()) {
                modelNode.addChild(createModelNode(child));
            }
            return modelNode;
        }
        return modelNode;
    }

    @Override
    protected void loadNodesData2(List<JTreeModelNode<JSJobSchedule>> nodes, RPCCallback callback) {
    }

    /**
     * Raw list; every element must be a JSJobSchedule. The root's children are replaced rather
     * than merged, so rows from an earlier query disappear.
     */
    protected void dataLoaded(List data) {
        JTreeModelNode<JSJobSchedule> root = model.getRootNode();
        List<JTreeModelNode<JSJobSchedule>> rows = new ArrayList<JTreeModelNode<JSJobSchedule>>();
        for (Iterator<JSJobSchedule> iter = data.iterator(); iter.hasNext();) {
            JSJobSchedule job = iter.next();
            rows.add(createModelNode(job));
        }
        root.setChildren(rows);
        // Counts top-level schedules only. For example, 3 schedules with 2 children each give
        // itemsCount 3, not 9.
        itemsCount = data.size();
        updateStatusRow(false);
    }
}
