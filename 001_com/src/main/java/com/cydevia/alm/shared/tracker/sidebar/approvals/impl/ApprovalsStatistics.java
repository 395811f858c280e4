/*
 * Counts items per approval status in a map, with an absent status read as zero. add and remove
 * move a count by one, and set overwrites it. getClone copies the map so that a working copy can
 * change without touching the source. The aggregated status ranks the counts: any disapproval
 * wins, then any waiting, then any approval, and otherwise the result is NONE.
 */
package com.cydevia.alm.shared.tracker.sidebar.approvals.impl;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.HashMap;
import java.util.Map;

public class ApprovalsStatistics implements IsSerializable {
    
    private Map<ApprovalStatus, Integer> statistics = new HashMap<ApprovalStatus, Integer>();
    
    public int getCount(ApprovalStatus status) {
        Integer count = statistics.get(status);
        return count != null ? count.intValue() : 0;
    }
    
    public void add(ApprovalStatus status) {
        statistics.put(status, getCount(status) + 1);
    }
    
    /**
     * No floor at zero: removing a status whose count is 0 stores -1, and callers have to clamp it
     * when they display it.
     */
    public void remove(ApprovalStatus status) {
        statistics.put(status, getCount(status) - 1);
    }
    
    public void set(ApprovalStatus status, int num) {
        statistics.put(status, num);
    }
    
    public ApprovalStatus getAggregatedStatus() {
        if (getCount(ApprovalStatus.DISAPPROVED) > 0) {
            return ApprovalStatus.DISAPPROVED;
        }
        if (getCount(ApprovalStatus.WAITING) > 0) {
            return ApprovalStatus.WAITING;
        }
        if (getCount(ApprovalStatus.APPROVED) > 0) {
            return ApprovalStatus.APPROVED;
        }
        return ApprovalStatus.NONE;
    }
    
    public ApprovalsStatistics getClone() {
        ApprovalsStatistics clone = new ApprovalsStatistics();
        clone.statistics = new HashMap<ApprovalStatus, Integer>(statistics);
        return clone;
    }
    
}
