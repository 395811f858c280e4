/*
 * Fetches jobs from JobsService and shows them in a table that switches between tree and flat
 * mode. doQuery2 picks the mode from the query and requests one batch. dataLoaded builds nodes for
 * that batch, installs a lazy loader for the remaining job ids, and stores the server timestamp
 * that the cleanup call later sends back. Selecting a job enables or disables cancel according to
 * its "cancelable" value, and loading any non-cancelable job enables cleanup, both through
 * IJobActionUIHandler. Cancel and cleanup call the service and then refresh the table.
 */
package com.cydevia.portal.js.monitor.internal.jobs;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.ui.client.jobs.JobsService;
import com.cydevia.alm.ui.client.jobs.JobsServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.portal.internal.shared.navigation.InitData;
import com.cydevia.portal.js.viewers.treetable.JSUIOQueryTable;
import com.cydevia.portal.monitor.internal.shared.jobs.JSJob;
import com.cydevia.portal.monitor.internal.shared.jobs.JobsTreeData;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JobsTreeTable extends JSUIOQueryTable<JSJob> {

    /**
     * The toolbar supplies the implementation; the table calls it as selections and loaded data
     * change.
     */
    public interface IJobActionUIHandler {
        void setJobCancelationAllowed(boolean cancelable);

        void setJobCleanupAllowed(boolean cleanupAllowed);
    }

    /**
     * Static, so it is built on the first call and then shared by every instance.
     */
    private static Map<String, ColumnInfo> defaultColumns;

    private IJobActionUIHandler jobActionUIHandler;

    private final JobsServiceAsync service = (JobsServiceAsync) CydeviaRPCRB.setTo(GWT.create(JobsService.class));

    /**
     * Timestamp from the last getJobs reply; removeFinishedJobs sends it along with the scope.
     */
    private long dataTimestamp;

    public JobsTreeTable() {
        createDefaultTable();

        // Single selection lets the listener and the cancel action read only the first selected
        // node.
        getModel().setMultiselectable(false);
        setTreeMode(true);
        init();

        getModel().addModelListener(new JTreeModel.DefaultTreeModelListener<JSJob>() {
            @Override
            public void nodesSelected(Set<JTreeModelNode<JSJob>> nodes) {
                JTreeModelNode<JSJob> selectedNode = nodes.iterator().next();
                if (selectedNode != null && jobActionUIHandler != null && selectedNode.getData() != null) {
                    // The job's "cancelable" value is unboxed as a Boolean to enable or disable
                    // the cancel button.
                    jobActionUIHandler.setJobCancelationAllowed((Boolean) selectedNode.getData().getValue("cancelable"));
                }
            }
        });

    }

    public void setJobActionUIHandler(IJobActionUIHandler jobActionUIHandler) {
        this.jobActionUIHandler = jobActionUIHandler;
    }

    @Override
    public void executeCancelAction() {
        final JTreeModelNode<JSJob> node = getModel().getSelectedNodes().iterator().next();
        if (node != null) {
            final JSJob job = node.getData();
            service.cancelJob(job.getId(), new RPCRegisteredCallback<Void>() {

                @Override
                public void callback(Void data) {
                    // The refresh runs 1300 ms after the cancel reply arrives, not immediately.
                    JSContext.setJSTimeout(new IJSCallback() {
                        @Override
                        public void callBack() {
                            refreshTable();
                        }
                    }, 1300);
                }
            });
            // The button is disabled as soon as the request is sent, before any reply; selecting a
            // node enables it again according to that job's cancelable value.
            jobActionUIHandler.setJobCancelationAllowed(false);
        }
    }

    @Override
    public void executeCleanAction() {
        // Uses the scope and the timestamp of the last load, and refreshes as soon as the server
        // replies.
        service.removeFinishedJobs(scope, dataTimestamp, new RPCRegisteredCallback<Void>() {

            @Override
            public void callback(Void data) {
                refreshTable();
            }
        });
    }

    @Override
    protected String getPrototypeName() {
        return Localization.getString("form.monitor.jobs");
    }

    @Override
    protected Map<String, ColumnInfo> getDefaultColumns() {

        if (defaultColumns == null) {
            defaultColumns = new LinkedHashMap<String, ColumnInfo>();

            defaultColumns.put("descriptorLabel", new ColumnInfo("descriptorLabel", Localization.getString("definition.worker"), true, false, 160, "left"));

            defaultColumns.put("unitScope", new ColumnInfo("unitScope", Localization.getString("definition.scope"), true, false, 100, "left"));

            // Checked only on the first call, because the map is cached; the node id column
            // appears only if InitData.nodeId was set at that point.
            if (InitData.nodeId != null) {
                defaultColumns.put("nodeId", new ColumnInfo("nodeId", Localization.getString("field.monitor.nodeid.label"), true, false, 100, "left"));
            }

            defaultColumns.put("startTime", new ColumnInfo("startTime", Localization.getString("definition.started"), true, false, 120, "left"));
            defaultColumns.put("duration", new ColumnInfo("duration", Localization.getString("definition.duration"), true, false, 70, "left"));
            defaultColumns.put("status", new ColumnInfo("status", Localization.getString("definition.status"), true, false, 70, "left"));
            defaultColumns.put("statusMessage", new ColumnInfo("statusMessage", Localization.getString("definition.info"), true, false, 250, "left"));
            defaultColumns.put("log", new ColumnInfo("log", Localization.getString("field.monitor.log.label"), true, false, 100, "left"));

        }

        return defaultColumns;
    }

    @Override
    protected JSTableColumnModel<JSJob> createIDColumnModel() {
        // The fixed ID column shows "unitName", with a default width of 200 when no width is
        // configured.
        return new JSTableColumnModel<JSJob>(columnsModel, getConfiguredColVisible("unitName"), false, false, getConfiguredColWidth("unitName", 200), false, getConfiguredColAlign("unitName")) {

            @Override
            public String getId() {
                return "unitName";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.name"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSJob data, IHTMLJsContainerWidget container) {
                Object value = data.getValue("unitName");
                JSRendererFactory.getInstance().renderShort(builder, value, false);
            }
        };

    }

    @Override
    protected JSTableColumnModel<JSJob> createColumnModel(final @NotNull String key, final @Nullable String label) {
        return new JSTableColumnModel<JSJob>(columnsModel, getConfiguredColVisible(key), false, false, getConfiguredColWidth(key), false, getConfiguredColAlign(key)) {
            @Override
            public String getId() {
                return key;
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                if (label != null) {
                    builder.appendText(label);
                } else {
                    // If no label was given, the header falls back to the configured column label
                    // for the key.
                    builder.appendText(getColLabel(key));
                }
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSJob data, IHTMLJsContainerWidget container) {
                Object value = data.getValue(key);
                if (key.equals("status")) {
                    // The status becomes a localization key: a status of "RUNNING" looks up
                    // "form.monitor.job.status.running.label".
                    value = Localization.getString("form.monitor.job.status." + value.toString().toLowerCase() + ".label");
                }
                JSRendererFactory.getInstance().renderShort(builder, value, false);
            }
        };
    }

    @Override
    public String getSortingString() {
        // Passed to getJobs as the sort order for every query.
        return "~createdTime";
    }

    @Override
    protected JTreeModelNode<JSJob> createNodeForRemaining(String uri) {
        // Placeholder node for a job not loaded yet. Its data is null until loadNodesData2 fills
        // it or removes it.
        return new JTreeModelNode<JSJob>(uri, "", "", true, null, true, null, null);
    }

    @Override
    protected void doQuery2() {
        // Tree mode is used only when the query asks for child jobs; otherwise the table is flat.
        if (actualQuery != null && actualQuery.indexOf("showChildren:true") != -1) {
            table.setTreeMode(true);
        } else {
            table.setTreeMode(false);
        }

        // Requests as many jobs as there are visible rows; the reply also lists the ids of the
        // jobs not sent.
        service.getJobs(scope, actualQuery, getSortingString(), getVisibleRowsCount(), new RPCRegisteredCallback<JobsTreeData>() {

            @Override
            public void callback(JobsTreeData data) {
                dataLoaded(data);
            }
        });
    }

    private JTreeModelNode<JSJob> createOrUpdateModelNode(JTreeModelNode<JSJob> modelNode, JSJob job) {

        // Every job that cannot be cancelled, child jobs included through the recursion, enables
        // cleanup. dataLoaded first resets cleanup to false, so the button ends up enabled only if
        // at least one such job was loaded.
        if (jobActionUIHandler != null && !(Boolean) job.getValue("cancelable"))
        {
            jobActionUIHandler.setJobCleanupAllowed(true);
        }

        if (modelNode == null) {
            // A new node is selectable only if the job is readable, and its data comes from
            // createNodeData; an existing node just gets the new job.
            modelNode = new JTreeModelNode<JSJob>(job.getUri(), "", "", !job.cannotRead(), null, true, createNodeData(job), null);
        } else {
            modelNode.setData(job);
        }

        boolean hasChildren = !job.getChildren().isEmpty();
        // Nodes are always left collapsed after they are created or updated.
        modelNode.setOpen(false);
        modelNode.setModel(model);

        if (hasChildren) {
            List<JTreeModelNode<JSJob>> childNodes = new ArrayList<JTreeModelNode<JSJob>>();

            for (JSJob child : job.getChildren()) {
                // Child nodes are always rebuilt from scratch, so the node's previous children are
                // replaced.
                childNodes.add(createOrUpdateModelNode(null, child));
            }

            modelNode.setChildren(childNodes);
            return modelNode;
        }

        return modelNode;

    }

    protected void dataLoaded(JobsTreeData data) {
        // Stored before anything else, so a later cleanup refers to this load.
        dataTimestamp = data.timestamp;

        if (jobActionUIHandler != null) {
            jobActionUIHandler.setJobCleanupAllowed(false);
        }

        JTreeModelNode<JSJob> root = model.getRootNode();

        List<JTreeModelNode<JSJob>> rows = new ArrayList<JTreeModelNode<JSJob>>();

        for (JSJob jsJob : data.jobs) {
            rows.add(createOrUpdateModelNode(null, jsJob));
        }

        // The lazy loader is installed only when the reply leaves jobs unloaded.
        if (data.remainingJobIds.size() > 0) {
            model.setDataLoader(new JTreeModel.NodeDataLoader<JSJob>() {
                @Override
                public void loadNodesData(List<JTreeModelNode<JSJob>> nodes, RPCCallback callback) {
                    loadNodesData2(nodes, callback);
                }
            });
        }
        root.setChildren(rows);

        // Counts loaded and pending jobs: 20 loaded plus 35 remaining ids gives 55.
        itemsCount = data.jobs.size() + data.remainingJobIds.size();
        updateStatusRow(false);

        // Hands the pending ids, starting at index 0, to the base class to add the remaining rows.
        lazyAddRemainingRows(data.remainingJobIds, 0);
    }

    @Override
    protected boolean hasConfigManager() {
        return false;
    }

    @Override
    protected void loadNodesData2(final List<JTreeModelNode<JSJob>> nodes, RPCCallback callback) {

        // Skipped once the table is detached. The reply checks this again, because the table may
        // be detached while the request is still pending.
        if (!isRegisteredWithParents()) {
            return;
        }

        List<String> ids = new ArrayList<String>();

        for (JTreeModelNode<JSJob> node : nodes) {
            node.setOpen(false);
            // Each node's label is sent as the job id and becomes the key used to match the reply.
            ids.add(node.getLabel());
        }

        service.loadInstances(ids, actualQuery, new RPCRegisteredCallback<LinkedHashMap<String, JSJob>>(callback) {
            @Override
            public void callback(final LinkedHashMap<String, JSJob> data) {
                if (!isRegisteredWithParents()) {
                    return;
                }
                for (JTreeModelNode<JSJob> node : nodes) {
                    JSJob job = data.get(node.getLabel());
                    // A node whose job is missing from the reply is removed from the tree, and any
                    // other node is updated in place.
                    if (job != null) {
                        createOrUpdateModelNode(node, job);
                    } else {
                        node.remove();
                    }
                }
                // Runs after all nodes are updated, passing on the loaded map.
                executeParentCallback(data);
            }
        });

    }
}
