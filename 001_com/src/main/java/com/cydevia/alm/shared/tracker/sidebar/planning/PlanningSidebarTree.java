/*
 * Builds and shows the sidebar tree of plans. On the server, initialize takes either the project's
 * plans or, without a project, only the selected plan, then processes them through
 * PlanRequestUtil. A selected plan that still exists but was filtered out is put first, and
 * TreeCreator turns the result into root PlanningSidebarTreeNodes while reporting the selected
 * plan's details. On the client, createWidget stores the context and callback and builds the
 * panel, and most other methods hand the work to the root nodes. selectFromOutside needs
 * createWidget to have built a tree. A plan that is not in the tree is fetched through a
 * NodeRequest round trip and appended as a new root.
 */
package com.cydevia.alm.shared.tracker.sidebar.planning;

import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.api.model.plan.PlanSelector;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.tracker.query.impl.plan.PlanTreeCreator;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedDockLayoutPanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedScrollPanel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.shared.widget.tree.SharedTree;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.shared.wiki.plans.PlanRequestUtil;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlanningSidebarTree implements IsSerializable, Serializable {
    
    public static final String CSS_CLASS = "cydevia-PlanningSidebar-tree";
    
    private String projectId;
    
    /**
     * Set by the constructor and cleared at the end of initialize, so it is only meaningful during
     * that call.
     */
    private PlanReference selectedPlan;
    
    /**
     * Travels with the object together with projectId. The transient fields below exist only after
     * createWidget has run on the receiving side.
     */
    @NotNull
    private StrictListImpl<PlanningSidebarTreeNode> rootNodes = new StrictListImpl<>();
    
    private transient PlanningSidebarTreeNode selectedNode;
    private transient boolean withFilterIcon;
    private transient UiContext context;
    private transient PlanningSidebarCallback callback;
    private transient SharedTree tree;
    
    public PlanningSidebarTree(@Nullable String projectId, @Nullable PlanReference selectedPlan) {
        super();
        this.projectId = projectId;
        // Stored through getCurrent(). Later equality checks compare it with plan.getReference().
        this.selectedPlan = selectedPlan != null ? selectedPlan.getCurrent() : null;
    }
    
    // not for use: serialization support
    @SuppressWarnings("unused")
    private PlanningSidebarTree() {
    }
    
    @Nullable
    public PlanningSidebarDetails initialize(@NotNull InternalReadOnlyTransaction transaction) {
        // Built even without a project, but only the project branch uses it.
        String query = PlanRequestUtil.getAllPlansIncludeProjectSpanQuery(projectId);
        Iterable<? extends Plan> plansFull = null;
        // Without a project, the only candidate is the selected plan, and the list stays empty if
        // there is none.
        if (projectId == null) {
            plansFull = new StrictListImpl<>();
            // The cast holds because plansFull was just assigned a StrictListImpl.
            if (selectedPlan != null) {
                ((StrictList<Plan>)plansFull).add(selectedPlan.getCurrent(transaction));
            }
        } else {
            plansFull = transaction.plans().search().query(query);
        }
        plansFull = PlanRequestUtil.processPlansFromProjectSpan(plansFull, projectId);
        plansFull = PlanRequestUtil.getOpenPlansWithParents(plansFull);
        // The selected plan is added back only if it still exists and the filters above dropped
        // it.
        if (selectedPlan != null && (Boolean) ((PlanSelector)transaction.plans().exists()).reference(selectedPlan)) {
            if (!containsSelectedPlan(plansFull)) {
                StrictListImpl<Plan> newList = new StrictListImpl<>(plansFull);
                // Inserted at index 0, so it is the first plan passed to the tree creator.
                newList.add(0, selectedPlan.getCurrent(transaction));
                plansFull = newList;
            }
        }
        
        TreeCreator treeCreator = new TreeCreator(transaction, projectId);
        // Replaces any earlier roots entirely.
        rootNodes = treeCreator.create(plansFull);
        // Cleared only after create has finished, because containsSelectedPlan and
        // TreeCreator.createNode both compare against it.
        selectedPlan = null;
        // Null when no created node's plan equals the selected plan.
        return treeCreator.selectedPlanDetails;
    }
    
    private boolean containsSelectedPlan(@NotNull Iterable<? extends Plan> plansFull) {
        for (Plan plan : plansFull) {
            if (plan.getReference().equals(selectedPlan)) {
                return true;
            }
        }
        return false;
    }
    
    @NotNull
    public SharedWidget<?> createWidget(@NotNull UiContext context, boolean withFilterIcon, @NotNull PlanningSidebarCallback callback) {
        this.context = context;
        this.withFilterIcon = withFilterIcon;
        this.callback = callback;
        
        SharedDockLayoutPanel dlp = context.create().composite().dockLayoutPanel();
        // A fixed 42-unit header sits above the content.
        dlp.addNorth(createSeparatorPanel(), 42);
        // With no plans, a project gets a "no open plans" message and no project gets an empty
        // centre. In both cases tree stays null.
        if (rootNodes.isEmpty()) {
            if (projectId != null) {
                dlp.setCenter(context.create().simple().label(context.localization().getString("richtext.sidebar.panel.planning.noOpenPlansFound")).setStylePrimaryName("cydevia-PlanningSidebar-infoLabel"));
            }
        } else {
            SharedScrollPanel scrollPanel = context.create().composite().scroll().setHorizontalScrollbarCanBeVisible(false);
            dlp.setCenter(scrollPanel);
            
            // Must run after the fields above are set, because createTree reads context and
            // callback.
            createTree(withFilterIcon);
            scrollPanel.setContent(tree);
        }
        return dlp;
    }
    
    private void createTree(boolean withFilterIcon) {
        tree = context.create().tree().plain().setStylePrimaryName(CSS_CLASS);
        if (withFilterIcon) {
            // The dependent style is added on top of CSS_CLASS only when filter icons are shown.
            // The same flag is passed to every node.
            tree.addStyleDependentName("withFilterIcon");
        }
        for (PlanningSidebarTreeNode node : rootNodes) {
            tree.addItem(node.createTreeItem(context, withFilterIcon, callback));
        }
    }
    
    @NotNull
    private SharedPanel createSeparatorPanel() {
        // The heading and the stretching separator label appear only with a project, otherwise the
        // header panel stays empty.
        SharedPanel panel = context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-TestRunPlanning-selectedWIsPanel");
        if (projectId != null) {
            panel.add(context.create().simple().label(context.localization().getString("richtext.sidebar.panel.planning.openPlans")).setStylePrimaryName("cydevia-TestRunPlanning-selectedWIsLabel"));
            SharedLabel label = context.create().simple().label("").setStylePrimaryName("cydevia-TestRunPlanning-selectedWIsPanelSeparator");
            panel.add(label);
            panel.setSize(label, "100%");
        }
        return panel;
    }
    
    /**
     * This method and the ones below up to collectItemsForWhichEstimatesAreLoaded pass rootNodes
     * to static helpers on PlanningSidebarTreeNode, which walk the whole tree.
     */
    public boolean areThereUnsavedChanges() {
        return PlanningSidebarTreeNode.areThereUnsavedChangesImpl(rootNodes);
    }
    
    public void fillSaveRequest(@NotNull PlanningSidebarSaveRequest request) {
        PlanningSidebarTreeNode.fillSaveRequestImpl(request, rootNodes);
    }
    
    public int countChangedPlans() {
        return PlanningSidebarTreeNode.countChangedPlansImpl(rootNodes);
    }
    
    public void clearUnsavedChanges() {
        PlanningSidebarTreeNode.clearUnsavedChangesImpl(rootNodes);
    }
    
    public void itemsDeleted(@NotNull StrictHashSet<WorkItemReference> itemReferences) {
        PlanningSidebarTreeNode.itemsDeletedImpl(itemReferences, rootNodes);
    }
    
    public void collectItemsForWhichEstimatesAreLoaded(@NotNull StrictHashSet<WorkItemReference> items) {
        PlanningSidebarTreeNode.collectItemsForWhichEstimatesAreLoadedImpl(items, rootNodes);
    }
    
    public void turnOnDragMode() {
        for (PlanningSidebarTreeNode node : rootNodes) {
            node.turnOnDragMode();
        }
    }
    
    public void itemsDropped(@NotNull StrictHashSet<WorkItemReference> wis, @Nullable HtmlNode target) {
        // every root branch is notified of the drop
        for (PlanningSidebarTreeNode node : rootNodes) {
            node.itemsDropped(wis, target);
        }
    }
    
    /**
     * Roots are checked in order and the first non-null detail wins, so later roots are not
     * consulted.
     */
    @Nullable
    public PlanningSidebarDetails getDetailDroppedIn(@Nullable HtmlNode target) {
        for (PlanningSidebarTreeNode node : rootNodes) {
            PlanningSidebarDetails detail = node.getDetailDroppedIn(target);
            if (detail != null) {
                return detail;
            }
        }
        return null;
    }
    
    public void setListener(@NotNull PlanningSidebarListener listener) {
        for (PlanningSidebarTreeNode node : rootNodes) {
            node.setListener(listener);
        }
    }
    
    /**
     * The previous node is deselected first. If the details' reference matches no node, nothing
     * stays selected.
     */
    public void selected(@Nullable PlanningSidebarDetails selectedDetails) {
        if (selectedNode != null) {
            selectedNode.setSelected(false);
        }
        if (selectedDetails != null) {
            selectedNode = PlanningSidebarTreeNode.findNodeFor(selectedDetails.getReference(), rootNodes);
        } else {
            selectedNode = null;
        }
        if (selectedNode != null) {
            selectedNode.setSelected(true);
        }
    }
    
    public void selectFromOutside(@NotNull PlanReference reference, @NotNull SharedRpcAwarePanel panel) {
        // All three are set by createWidget, but tree stays null when there were no plans, so the
        // method also returns here in that case.
        if (callback == null || context == null || tree == null) {
            //uninitialized
            return;
        }
        
        PlanningSidebarTreeNode planNode = PlanningSidebarTreeNode.findNodeFor(reference, rootNodes);
        if (planNode != null) {
            // A plan already in the tree is selected directly, with no server call.
            callback.selected(planNode.details);
        } else {
            // Otherwise the server builds the node, and the panel is handed to the RPC callback.
            context.service().universalService().initialize(new NodeRequest(reference, projectId), new RPCWidgetCallback<NodeRequest>(null, panel, false) {
                
                @Override
                public void callback(NodeRequest result) {
                    nodeRequestReceived(result);
                }
            });
        }
    }
    
    private void nodeRequestReceived(@Nullable NodeRequest result) {
        // A null node means the server found the plan unresolvable, so nothing is added or
        // selected.
        if (result == null || result.node == null) {
            return;
        }
        
        PlanningSidebarTreeNode planNode = result.node;
        // The node is added both to the widget tree and to rootNodes, so the delegating methods
        // above also reach it.
        tree.addItem(planNode.createTreeItem(context, withFilterIcon, callback));
        rootNodes.add(planNode);
        callback.selected(planNode.details);
    }
    
    public static class NodeRequest implements CanBeInitializedOnServer {
        
        private PlanReference reference;
        @Nullable
        private PlanningSidebarTreeNode node;
        
        private String currentProjectId;
        
        public NodeRequest(@NotNull PlanReference reference, String currentProjectId) {
            super();
            this.reference = reference;
            this.currentProjectId = currentProjectId;
        }
        
        // not for use: serialization support
        @SuppressWarnings("unused")
        private NodeRequest() {
        }
        
        @GwtIncompatible
        @Override
        public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
            Plan plan = reference.getOriginal(transaction);
            // An unresolvable plan leaves node null, which the client checks for.
            if (!plan.isUnresolvable()) {
                node = new PlanningSidebarTreeNode(plan, currentProjectId, transaction);
            }
        }
    }
    
    /**
     * Gives PlanTreeCreator the way to create nodes and link parents to children. While creating
     * nodes, it records the details of the node whose plan matches the outer selectedPlan.
     */
    private class TreeCreator extends PlanTreeCreator<PlanningSidebarTreeNode> {
        
        @NotNull
        private final InternalReadOnlyTransaction transaction;
        @Nullable
        private PlanningSidebarDetails selectedPlanDetails;
        @Nullable
        private final String currentProjectId;
        
        private TreeCreator(@NotNull InternalReadOnlyTransaction transaction, @Nullable String currentProjectId) {
            super();
            this.transaction = transaction;
            this.currentProjectId = currentProjectId;
        }
        
        @Override
        @NotNull
        protected PlanningSidebarTreeNode createNode(@NotNull Plan plan) {
            PlanningSidebarTreeNode node = new PlanningSidebarTreeNode(plan, currentProjectId, transaction);
            // Reads the outer selectedPlan, which is still set here because initialize clears it
            // only after create returns. If several nodes match, the last one's details are kept.
            if (plan.getReference().equals(PlanningSidebarTree.this.selectedPlan)) {
                selectedPlanDetails = node.details;
            }
            return node;
        }
        
        @Override
        protected void addChild(@NotNull PlanningSidebarTreeNode parentNode, @NotNull PlanningSidebarTreeNode childNode) {
            parentNode.addChild(childNode);
        }
        
    }
    
}
