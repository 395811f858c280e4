/*
 * Pairs a work-item ID with a non-negative index and compares pairs by value, so they can serve as
 * keys in hash-based collections.
 */
package com.cydevia.alm.tracker.internal.roundtrip.excel;

import org.jetbrains.annotations.NotNull;

public class WorkItemIdWithIndex {
    private final UniqueWorkItemId workItemId;
    private final int index;

    public WorkItemIdWithIndex(@NotNull UniqueWorkItemId workItemId, int index) {
        this.workItemId = workItemId;
        // A negative index is stored as 0, so index -3 and index 0 give equal objects.
        this.index = index > 0 ? index : 0;
    }

    @NotNull
    public UniqueWorkItemId getWorkItemId() {
        return workItemId;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public int hashCode() {
        // Uses both parts that equals compares, so equal objects get equal hash codes.
        return workItemId.hashCode() * 3 + index;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof WorkItemIdWithIndex)) {
            return false;
        }
        WorkItemIdWithIndex other = (WorkItemIdWithIndex) obj;
        if (workItemId.equals(other.workItemId) && index == other.index) {
            return true;
        }
        return false;
    }
}
