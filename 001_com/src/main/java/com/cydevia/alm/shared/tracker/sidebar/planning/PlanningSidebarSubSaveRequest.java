/*
 * Holds the work items to add to one plan and remove from it, and applies them on the server. It
 * loads the plan's current version as updatable, drops unresolvable items, adds and then removes
 * records, and saves once.
 */
package com.cydevia.alm.shared.tracker.sidebar.planning;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBePersistedOnServer;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.api.model.plan.UpdatablePlan;
import com.cydevia.alm.shared.api.model.plan.record.UpdatablePlanRecordsField;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;

import org.jetbrains.annotations.NotNull;

public final class PlanningSidebarSubSaveRequest implements CanBePersistedOnServer {
    
    private PlanReference planReference;
    
    private StrictHashSet<WorkItemReference> addedItems;
    private StrictHashSet<WorkItemReference> removedItems;
    
    public PlanningSidebarSubSaveRequest(@NotNull PlanReference planReference, @NotNull StrictHashSet<WorkItemReference> addedItems, @NotNull StrictHashSet<WorkItemReference> removedItems) {
        super();
        this.planReference = planReference;
        this.addedItems = addedItems;
        this.removedItems = removedItems;
    }
    
    // not for use: serialization support
    @SuppressWarnings("unused")
    private PlanningSidebarSubSaveRequest() {
    }
    
    @GwtIncompatible
    @Override
    public void persist(@NotNull InternalWriteTransaction transaction) {
        // Resolves the reference to the current revision before asking for an updatable copy.
        UpdatablePlan plan = planReference.getCurrent(transaction).getUpdatable(transaction);
        UpdatablePlanRecordsField records = plan.fields().records();
        // Runs before the edits so that unresolvable entries are not written back by the save
        // below.
        plan.items().removeUnresolvable();
        for (WorkItemReference item : addedItems) {
            records.add(item);
        }
        // Removals run after additions, so an item present in both sets ends up removed.
        for (WorkItemReference item : removedItems) {
            records.remove(item);
        }
        // A single save covers the cleanup, all additions and all removals.
        plan.save();
    }
    
}
