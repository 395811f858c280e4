/*
 * Writable plan-records field that adds or removes a record through the work item it refers to,
 * with non-null arguments.
 */
package com.cydevia.alm.shared.api.model.plan.record;

import com.cydevia.alm.shared.api.model.wi.WorkItemReference;

import org.jetbrains.annotations.NotNull;

public interface UpdatablePlanRecordsField extends PlanRecordsField {
    /**
     * Returns the plan record for the added work item, and never returns null.
     */
    @NotNull
    PlanRecord add(@NotNull WorkItemReference workItemReference);

    void remove(@NotNull WorkItemReference workItemReference);
}
