/*
 * Tallies approval statistics across many work items, keeping two separate per-status totals. Each
 * call to addWorkItemStatistics adds one item's per-status counts into counts and adds one to
 * aggregatedCounts under that item's aggregated status. The getters return 0 for any status that
 * was never recorded.
 */
package com.cydevia.alm.shared.tracker.sidebar.approvals.impl;

import java.util.HashMap;
import java.util.Map;

public class AllUserStatistics {
    
    /**
     * Sum of every added item's count for each status.
     */
    private Map<ApprovalStatus, Integer> counts;
    /**
     * Number of added items whose aggregated status is that status. For example, two items both
     * aggregated as one status give 2 there.
     */
    private Map<ApprovalStatus, Integer> aggregatedCounts;
    
    public AllUserStatistics() {
        counts = new HashMap<ApprovalStatus, Integer>();
        aggregatedCounts = new HashMap<ApprovalStatus, Integer>();
    }
    
    public void addWorkItemStatistics(ApprovalsStatistics statistics) {
        for (ApprovalStatus s : ApprovalStatus.values()) {
            increment(this.counts, s, statistics.getCount(s));
        }
        ApprovalStatus agregatedStatus = statistics.getAggregatedStatus();
        increment(this.aggregatedCounts, agregatedStatus, 1);
    }
    
    /**
     * Treats a missing entry as 0 and stores the boxed sum back, so the first add for a status
     * starts the entry.
     */
    private void increment(Map<ApprovalStatus, Integer> map, ApprovalStatus status, int increment) {
        Integer count = map.get(status);
        if (count == null) {
            count = Integer.valueOf(0);
        }
        count = count.intValue() + increment;
        map.put(status, count);
    }
    
    public int getCount(ApprovalStatus status) {
        Integer value = this.counts.get(status);
        return getInt(value);
    }
    
    public int getAggregatedCount(ApprovalStatus status) {
        Integer value = this.aggregatedCounts.get(status);
        return getInt(value);
    }
    
    private static int getInt(Integer count) {
        return count != null ? count.intValue() : 0;
    }

}
