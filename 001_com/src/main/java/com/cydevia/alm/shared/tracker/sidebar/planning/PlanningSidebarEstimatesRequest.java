/*
 * Carries a plan reference and a set of work items from the client to the server. There,
 * initialize looks up each item's planned estimate in the current plan. setToDetails then hands
 * the resulting map to the sidebar details' items, but only when the details belong to the same
 * plan; otherwise it logs an error and changes nothing.
 */
package com.cydevia.alm.shared.tracker.sidebar.planning;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.reina.web.shared.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class PlanningSidebarEstimatesRequest implements CanBeInitializedOnServer {

    private PlanReference planReference;
    @NotNull
    private StrictHashSet<WorkItemReference> items = new StrictHashSet<WorkItemReference>();
    @NotNull
    private Map<WorkItemReference, Float> estimates = new HashMap<WorkItemReference, Float>();

    public PlanningSidebarEstimatesRequest(@NotNull PlanReference planReference) {
        this.planReference = planReference;
    }
    
    @SuppressWarnings("unused")
    private PlanningSidebarEstimatesRequest() {}

    public void addItem(@NotNull WorkItemReference item) {
        items.add(item);
    }

    public void addItems(@NotNull Iterable<WorkItemReference> items) {
        this.items.addAll(items);
    }

    /**
     * Runs only on the server. It stores one estimate for each work item, keyed by its reference
     * and taken from the plan's planned estimate for that item.
     */
    @GwtIncompatible
    @Override
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        Plan plan = planReference.getCurrent(transaction);
        for (WorkItemReference item : items) {
            WorkItem workItem = item.getCurrent(transaction);
            estimates.put(item, plan.items().plannedEstimateFor(workItem));
        }
    }

    /**
     * The check guards against applying estimates to a sidebar that now shows a different plan; it
     * relies on the equals method of the plan reference.
     */
    public void setToDetails(@NotNull PlanningSidebarDetails details) {
        if (details.getReference().equals(planReference)) {
            details.items.setEstimates(estimates);
        } else {
            Logger.error("Different plan in PlanningSidebarEstimatesRequest.setToDetails " +
                    "- expected: " + planReference + " actual: " + details.getReference());
        }
    }

    @NotNull
    public StrictHashSet<WorkItemReference> getItems() {
        return items;
    }
}
