/*
 * Carries a batch of per-plan record changes to the server and applies them in one write
 * transaction. Afterwards it rebuilds the sidebar plan tree, and the details of the selected plan
 * with planned estimates for the chosen work items, so the response holds the refreshed state.
 * persist runs the queued sub-requests in the order they were added. loadAfterPersist fills the
 * tree and details, and the getters return null until it has run.
 */
package com.cydevia.alm.shared.tracker.sidebar.planning;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBePersistedAndLoadedOnServer;
import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PlanningSidebarSaveRequest implements CanBePersistedAndLoadedOnServer {
    
    @Nullable
    private String projectId;
    
    @Nullable
    private PlanReference selectedPlan;
    
    /**
     * May be null, and then no estimates are loaded. The collection is kept as passed, not copied.
     */
    private StrictHashSet<WorkItemReference> selectedItems;
    
    /**
     * Initialized at declaration, so add works straight after either constructor.
     */
    @NotNull
    private StrictList<PlanningSidebarSubSaveRequest> subRequests = new StrictListImpl<>();
    
    private PlanningSidebarTree tree;
    
    private PlanningSidebarDetails selectedPlanDetails;
    
    public PlanningSidebarSaveRequest(@Nullable String projectId, @Nullable PlanReference selectedPlan, @Nullable StrictHashSet<WorkItemReference> selectedItems) {
        super();
        this.projectId = projectId;
        this.selectedPlan = selectedPlan;
        this.selectedItems = selectedItems;
    }
    
    // not for use: serialization support
    @SuppressWarnings("unused")
    private PlanningSidebarSaveRequest() {
    }
    
    /**
     * Null sub-requests are ignored. Duplicates are not filtered, so adding the same sub-request
     * twice persists it twice.
     */
    public void add(@Nullable PlanningSidebarSubSaveRequest subRequest) {
        if (subRequest != null) {
            subRequests.add(subRequest);
        }
    }
    
    @GwtIncompatible
    @Override
    public void persist(@NotNull InternalWriteTransaction transaction) {
        // Each sub-request loads, changes and saves its own plan, so plans are written one after
        // another in add order.
        for (PlanningSidebarSubSaveRequest subRequest : subRequests) {
            subRequest.persist(transaction);
        }
    }
    
    @GwtIncompatible
    @Override
    public void loadAfterPersist(@NotNull InternalReadOnlyTransaction transaction) {
        // Built only after persist, so the tree reads the records that were just saved.
        tree = new PlanningSidebarTree(projectId, selectedPlan);
        selectedPlanDetails = tree.initialize(transaction);
        // The tree has already taken its own copy of the selection, so clearing it here leaves the
        // selection in the response only through selectedPlanDetails.
        selectedPlan = null;
        // Estimates need both a set of items and details, and the details are null when the tree
        // holds no node for the selected plan.
        if (selectedItems != null && selectedPlanDetails != null) {
            loadEstimatesForSelectedItems(transaction);
        }
    }
    
    private void loadEstimatesForSelectedItems(@NotNull ReadOnlyTransaction transaction) {
        // Uses the plan's current revision, while each item is looked up by its original work
        // item. A null estimate is stored as it is.
        Plan plan = selectedPlanDetails.getReference().getCurrent(transaction);
        for (WorkItemReference item : selectedItems) {
            Float estimate = plan.items().plannedEstimateFor(item.getOriginal(transaction));
            selectedPlanDetails.items.setEstimate(item, estimate);
        }
    }
    
    @Nullable
    public PlanningSidebarTree getTree() {
        return tree;
    }
    
    @Nullable
    public PlanningSidebarDetails getSelectedPlanDetails() {
        return selectedPlanDetails;
    }
    
}
