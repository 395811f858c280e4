/*
 * Holds the planning sidebar's state and builds its widget: details of the selected plan on top,
 * the plan tree in the center and save and cancel buttons at the bottom. On the server initialize
 * lets the tree pick the initially selected plan details; on the client getUiProxy lazily creates
 * the View, whose select method switches the shown plan and replays the remembered selection and
 * updated items onto the new details. Drops, selections and decoration lookups gather items with
 * missing estimates into one batched request that is sent from a short timeout. Save persists the
 * tree's changes and rebuilds the tree from the response; transient fields are left out of
 * serialization.
 */
package com.cydevia.alm.shared.tracker.sidebar.planning;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.tracker.decorators.BaseDecoration;
import com.cydevia.alm.shared.tracker.decorators.Decoration;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedDockLayoutPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PlanningSidebarContent implements CanBeInitializedOnServer, HasUiProxy {

    @Nullable
    private String projectId;
    private boolean withFilterIcon;
    /**
     * Last selection after convertToCurrent, re-applied in View.select and sent with save; null
     * until itemsSelected runs unless copied by cloneForRefresh.
     */
    private StrictHashSet<WorkItemReference> selectedItems;
    private PlanningSidebarTree tree;
    private PlanningSidebarDetails selectedPlanDetails;

    private transient View view;
    private transient PlanningSidebarListener listener;

    /**
     * Pending batch of items whose estimates are missing; non-null only between
     * initializeEstimatesRequest and the scheduled send, so items added meanwhile join the same
     * request.
     */
    private transient PlanningSidebarEstimatesRequest estimatesRequest;

    /**
     * Every item reported as updated since the last save, kept so a newly selected plan can be
     * brought up to date in select; cleared after a successful save.
     */
    @NotNull
    private StrictHashSet<WorkItemReference> itemsUpdatedSinceRefresh = new StrictHashSet<WorkItemReference>();

    public PlanningSidebarContent(@Nullable String projectId, @Nullable PlanReference selectedPlan, boolean withFilterIcon) {
        this.projectId = projectId;
        this.withFilterIcon = withFilterIcon;
        tree = new PlanningSidebarTree(projectId, selectedPlan);
    }

    @SuppressWarnings("unused")
    private PlanningSidebarContent() {
    }

    @NotNull
    public PlanningSidebarContent cloneForRefresh() {
        // The clone gets a fresh tree for the same project and currently selected plan and shares
        // the same selectedItems set object; updated items, view and listener are not carried
        // over.
        PlanningSidebarContent clone = new PlanningSidebarContent(projectId, getSelectedPlanReference(), withFilterIcon);
        clone.selectedItems = selectedItems;
        return clone;
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        // Excluded from GWT client code, so it runs only in JVM code; the tree decides which plan
        // details start selected.
        selectedPlanDetails = tree.initialize(transaction);
    }

    public void setListener(@Nullable PlanningSidebarListener listener) {
        this.listener = listener;
    }

    private void fireListenerItemsChanged(@Nullable StrictHashSet<WorkItemReference> items) {
        if (listener != null) {
            listener.changed(items);
        }
    }
    
    private void fireListenerSelectedPlanChanged() {
        if (listener != null) {
            listener.selectedPlanChanged();
        }
    }
    
    @NotNull
    @Override
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // Built once per instance; later calls return the same panel even when given another
        // context.
        if (view == null) {
            view = new View(context);
        }
        return view.rpcPanel;
    }

    @Nullable
    public PlanReference getSelectedPlanReference() {
        return selectedPlanDetails != null ? selectedPlanDetails.getReference() : null;
    }

    @NotNull
    private StrictHashSet<WorkItemReference> convertToCurrent(@NotNull StrictHashSet<WorkItemReference> items) {
        StrictHashSet<WorkItemReference> result = new StrictHashSet<WorkItemReference>();
        for (WorkItemReference item : items) {
            result.add(item.getCurrent());
        }
        return result;
    }

    public void itemsDropped(@NotNull final StrictHashSet<WorkItemReference> items, @Nullable final HtmlNode target) {
        final StrictHashSet<WorkItemReference> currentItems = convertToCurrent(items);
        
        PlanningSidebarDetails detailsDroppedIn = selectedPlanDetails;
        // A tree node under the drop target takes precedence over the selected plan; with neither,
        // the drop goes straight to the tree without loading estimates.
        PlanningSidebarDetails treeDetails = tree.getDetailDroppedIn(target);
        if (treeDetails != null) {
            detailsDroppedIn = treeDetails;
        }
        if (detailsDroppedIn == null) {
            tree.itemsDropped(currentItems, target);
            return;
        }
        
        // Otherwise the drop is applied once estimates are available: at once when all are loaded,
        // or from the RPC callback when the batch returns; it then goes to whichever details are
        // selected at that time, plus the tree.
        loadEstimatesIfNeeded(detailsDroppedIn, currentItems, new RPCCallback<PlanningSidebarEstimatesRequest>() {
            @Override
            public void callback(PlanningSidebarEstimatesRequest parameter) {
                if (selectedPlanDetails != null) {
                    selectedPlanDetails.itemsDropped(currentItems, target);
                }
                tree.itemsDropped(currentItems, target);                
            }
        });
    }

    public void turnOnDragMode() {
        if (selectedPlanDetails != null) {
            selectedPlanDetails.turnOnDragMode();
        }
        tree.turnOnDragMode();
    }

    public void itemsSelected(@NotNull StrictHashSet<WorkItemReference> items) {
        items = convertToCurrent(items);
        // Estimates are loaded without a callback; the selection is stored even with no plan
        // selected so select can apply it later.
        if (selectedPlanDetails != null) {
            selectedPlanDetails.itemsSelected(items);
            loadEstimatesIfNeeded(selectedPlanDetails, items, null);        
        }
        selectedItems = items;
    }

    /**
     * Example: for items A and B where only A has estimates, B joins the pending batch and the
     * callback waits for its response; if none are missing the callback runs at once with null. A
     * callback passed while a batch is already pending is not attached, because
     * initializeEstimatesRequest keeps the first one.
     */
    private void loadEstimatesIfNeeded(@NotNull PlanningSidebarDetails details, @NotNull StrictHashSet<WorkItemReference> items, RPCCallback<PlanningSidebarEstimatesRequest> callback) {
        StrictHashSet<WorkItemReference> itemsToLoad = new StrictHashSet<WorkItemReference>();
        for (WorkItemReference item : items) {
            if (!details.items.isEstimateLoadedFor(item)) {
                itemsToLoad.add(item);
            }            
        }
        if (!itemsToLoad.isEmpty()) {
            initializeEstimatesRequest(details, callback);
            estimatesRequest.addItems(itemsToLoad);
        } else if (callback != null) {
            callback.callback(null);
        }
    }

    @Nullable
    public Decoration getDecoration(@NotNull WorkItemReference item) {
        if (view != null && selectedPlanDetails != null) {
            Decoration decoration = selectedPlanDetails.items.getDecoration(view.context, item, selectedPlanDetails.canModifyPlans());
            // With no decoration available yet, the item is queued for an estimates request and
            // null is returned for now.
            if (decoration == null) {
                initializeEstimatesRequest(selectedPlanDetails, null);
                estimatesRequest.addItem(item);
            }
            return decoration;
        }
        // Without a view or a selected plan, a plain BaseDecoration is returned and nothing is
        // requested.
        return new BaseDecoration();
    }

    private void initializeEstimatesRequest(@NotNull final PlanningSidebarDetails details, final RPCCallback<PlanningSidebarEstimatesRequest> callback) {
        // Creates the batch only when none is pending and schedules its send with a timeout of 1,
        // so additions made in the same event handling share one RPC; details and callback come
        // from the call that created it. Needs view, since it uses view.context.
        if (estimatesRequest == null) {
            estimatesRequest = new PlanningSidebarEstimatesRequest(details.getReference());
            view.context.browserProxy().scheduleTimeout(1, new Runnable() {
                @Override
                public void run() {
                    sendEstimatesRequest(details, callback);
                }
            });
        }
    }

    protected void sendEstimatesRequest(@NotNull final PlanningSidebarDetails details, final RPCCallback<PlanningSidebarEstimatesRequest> callback) {
        // select sets the batch to null when the plan changes, so a send scheduled for the old
        // plan finds nothing and does nothing.
        if (estimatesRequest == null) {
            return;
        }
        view.context.service().universalService().initialize(estimatesRequest, new RPCWidgetCallback<PlanningSidebarEstimatesRequest>(callback, view.detailsRpcPanel, false) {
            @Override
            public void callback(PlanningSidebarEstimatesRequest result) {
                // Estimates are written into the details the batch was created for, those items
                // are refreshed, and the result is handed on to the wrapped callback, which
                // applies a pending drop.
                result.setToDetails(details);
                details.update(result.getItems());
                executeParentCallback(result);
            }
        });
        // Cleared right after sending so further missing items start a new batch instead of
        // joining one already in flight.
        estimatesRequest = null;
    }

    /**
     * Re-reports every item whose estimates the tree has loaded as updated, so the selected
     * details refresh them.
     */
    public void update() {
        StrictHashSet<WorkItemReference> items = new StrictHashSet<WorkItemReference>();
        tree.collectItemsForWhichEstimatesAreLoaded(items);
        itemsUpdated(items);
    }

    public void itemsUpdated(@NotNull StrictHashSet<WorkItemReference> items) {
        // Identity check: when select replays itemsUpdatedSinceRefresh itself, it is neither
        // converted nor added to itself; any other set is normalized and accumulated for later
        // plan switches.
        if (items != itemsUpdatedSinceRefresh) {
            items = convertToCurrent(items);
            itemsUpdatedSinceRefresh.addAll(items);
        }
        if (selectedPlanDetails != null) {
            // Only items the details hand back trigger an RPC; an empty result sends nothing.
            StrictHashSet<WorkItemReference> updatedOriginalItems = selectedPlanDetails.items.itemsUpdated(items);
            if (!updatedOriginalItems.isEmpty()) {
                sendUpdatedEstimatesRequest(new PlanningSidebarUpdatedEstimatesRequest(selectedPlanDetails.getReference(), updatedOriginalItems));
            }
        }
    }

    protected void sendUpdatedEstimatesRequest(@NotNull PlanningSidebarUpdatedEstimatesRequest request) {
        view.context.service().universalService().initialize(request,
                new RPCWidgetCallback<PlanningSidebarUpdatedEstimatesRequest>(null, view.detailsRpcPanel, false) {
                    @Override
                    public void callback(PlanningSidebarUpdatedEstimatesRequest result) {
                        // The response is applied to whichever details are selected when it
                        // arrives, and ignored when none are.
                        if (selectedPlanDetails != null) {
                            result.setToDetails(selectedPlanDetails);
                        }
                    }
                });
    }

    public void itemsDeleted(@NotNull StrictHashSet<WorkItemReference> items) {
        items = convertToCurrent(items);
        tree.itemsDeleted(items);
    }

    public boolean areThereUnsavedChanges() {
        // Changes in the details count on their own; changes in the tree count only when the
        // selected plan allows modifying plans.
        if ((selectedPlanDetails != null && selectedPlanDetails.items.areThereUnsavedChanges()) || (tree.areThereUnsavedChanges() && canModifyPlans())) {
            return true;
        }
        return false;
    }

    public void clearUnsavedChanges() {
        tree.clearUnsavedChanges();
    }

    public void selectFromOutside(@NotNull PlanReference reference) {
        // Ignored until the view exists, because the tree call takes the view's rpc panel.
        if (view != null) {
            tree.selectFromOutside(reference, view.rpcPanel);
        }
    }

    public boolean canModifyPlans() {
        // False whenever no plan is selected.
        if (selectedPlanDetails != null && selectedPlanDetails.canModifyPlans()) {
            return true;
        }
        return false;
    }
    
    public interface PlanningSidebarContentListener {
        void close();
    }

    /**
     * Constructing it performs the first select and wires the tree, so the order in the
     * constructor matters: detailsRpcPanel must exist before initializeDetailsPanel calls select,
     * and saveButton before initializeSaveButton configures it.
     */
    private class View {
        @NotNull
        private final UiContext context;

        @NotNull
        private final SharedRpcAwarePanel rpcPanel;

        @NotNull
        private final SharedDockLayoutPanel mainPanel;
        
        @NotNull
        private final SharedRpcAwarePanel detailsRpcPanel;
        
        @NotNull
        private final SharedButton saveButton;

        private View(@NotNull UiContext context) {
            this.context = context;
            rpcPanel = context.create().composite().rpcAwarePanel();
            mainPanel = context.create().composite().dockLayoutPanel().setStylePrimaryName("cydevia-PlanningSidebar-content");
            rpcPanel.setContent(mainPanel);
            detailsRpcPanel = context.create().composite().rpcAwarePanel();
            initializeDetailsPanel();
            saveButton = context.create().button().plain();
            initializeSaveButton();
            initializeTree();
        }

        private void initializeDetailsPanel() {
            // A north area of 230 for the details; select then fills it with the initial plan's
            // details or an info label.
            mainPanel.addNorth(detailsRpcPanel, 230);
            select(selectedPlanDetails);
        }

        private void initializeTree() {
            // Replaces the center with a fresh tree widget; also called after save, when tree
            // already refers to the tree from the response.
            mainPanel.setCenter(tree.createWidget(context, withFilterIcon, new PlanningSidebarCallback() {
                @Override
                public void selected(@NotNull final PlanningSidebarDetails details) {
                    detailsRpcPanel.showProgress();
                    //delay to show spinner
                    context.browserProxy().scheduleTimeout(50, new Runnable() {
                        @Override
                        public void run() {
                            // finally hides the progress indicator even when select throws.
                            try {
                                select(details);
                            } finally {
                                detailsRpcPanel.hideProgressLater(50);
                            }
                        }
                    });
                }
            }));
        }

        private void select(@Nullable PlanningSidebarDetails details) {
            if (selectedPlanDetails != null) {
                // The old details stop reporting to this sidebar before the switch.
                selectedPlanDetails.setListener(null);
            }
            // A pending batch belongs to the old plan, so it is dropped; its scheduled send then
            // finds null.
            estimatesRequest = null;
            selectedPlanDetails = details;
            if (selectedPlanDetails != null) {
                detailsRpcPanel.setContent(selectedPlanDetails.getUiProxy(context));
                // Replays updates gathered under earlier plans so the new details reflect them.
                if (!itemsUpdatedSinceRefresh.isEmpty()) {
                    itemsUpdated(itemsUpdatedSinceRefresh);
                }
                setListener();
            } else {
                String label;
                // The placeholder text tells a missing project apart from a project with no plan
                // chosen.
                if (getProjectId() != null) {
                    label = context.localization().getString("richtext.sidebar.panel.planning.noPlanSelected");
                } else {
                    label = context.localization().getString("richtext.sidebar.panel.planning.noProjectSelected");
                }
                detailsRpcPanel.setContent(context.create().simple().label(label).setStylePrimaryName("cydevia-PlanningSidebar-infoLabel"));
            }
            // Listeners are notified on every switch, including to no plan, with null passed for
            // the items.
            fireListenerItemsChanged(null);
            fireListenerSelectedPlanChanged();
            // Re-applies the remembered selection so the new details see it.
            if (selectedItems != null && selectedPlanDetails != null) {
                selectedPlanDetails.itemsSelected(selectedItems);
            }
            tree.selected(details);
        }

        private void setListener() {
            // Tree changes refresh the save count and are forwarded to the outer listener; the
            // other two callbacks do nothing here.
            tree.setListener(new PlanningSidebarListener() {
                @Override
                public void changed(@Nullable StrictHashSet<WorkItemReference> items) {
                    updateSaveButton();
                    fireListenerItemsChanged(items);
                }

                @Override
                public void selectedPlanChanged() {
                }

                @Override
                public void close() {
                }
            });
        }

        private void updateSaveButton() {
            int count = tree.countChangedPlans();
            // Enabled only with at least one changed plan and modify rights; for example 2 changed
            // plans put "2" into the label.
            saveButton.setEnabled(count > 0 && canModifyPlans());
            saveButton.setLabel(context.localization().getString("richtext.sidebar.panel.planning.save", String.valueOf(count)));
        }

        private void initializeSaveButton() {
            saveButton.setIcon("/cydevia/ria/images/actions/save.gif").setStylePrimaryName("cydevia-TestRunPlanning-saveButton").addClickHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    save();
                }
            });
            updateSaveButton();
            if (!canModifyPlans()) {
                saveButton.setEnabled(false);
            }
            
            SharedCompositePanel bottomPanel = context.create().composite().flowPanel();
            bottomPanel.add(saveButton);
            bottomPanel.add(context.create().button().plain().setLabel(context.localization().getString("prioritization.sidebar.cancelClose")).addStyleName("cydevia-PlanningSidebar-cancelCloseButton")
                    .addClickHandler(new SharedEventHandler() {
                        @Override
                        public void handle(@Nullable SharedEvent event) {
                            // Cancel only asks the outer listener to close; tree changes are not
                            // discarded here.
                            if (listener != null) {
                                listener.close();
                            }
                        }
                    }));
            
            mainPanel.addSouth(bottomPanel, 70);
        }

        private void save() {
            // The request needs a selected plan reference, so without one the click does nothing.
            if (selectedPlanDetails == null) {
                return;
            }
            PlanningSidebarSaveRequest request = new PlanningSidebarSaveRequest(projectId, selectedPlanDetails.getReference(), selectedItems);
            // The request starts with project, selected plan and selection; the tree then adds its
            // pending changes.
            tree.fillSaveRequest(request);
            context.service().universalService().persistAndLoad(request, new RPCExtendedCallback<PlanningSidebarSaveRequest>(null, rpcPanel, false) {
                @Override
                public void callback(PlanningSidebarSaveRequest result) {
                    // The response supplies a new tree and selected details and the widget is
                    // rebuilt around them; updated items are cleared before select so it does not
                    // replay them onto the fresh details.
                    tree = result.getTree();
                    initializeTree();
                    itemsUpdatedSinceRefresh.clear();
                    select(result.getSelectedPlanDetails());
                    updateSaveButton();
                }
            });
        }

    }

    @Nullable
    public String getProjectId() {
        return projectId;
    }

}
