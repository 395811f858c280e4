package com.cydevia.alm.tracker.internal.workreport.grouping;

import com.cydevia.alm.tracker.model.IWorkRecord;

import java.util.Comparator;
import java.util.List;

/**
 * Grouping of work records
 */
public interface IGrouping {
    /**
     * Get the ID of this grouping
     */
    public String getId();

    /**
     * Get label of this grouping
     */
    public String getLabel();

    /**
     * Get the groups of this grouping to which the given work record belongs, and create any
     * missing groups.
     * @param existingGroups list of already existing groups
     * @param workRecord given work record
     * @param subgroupings list of groupings for subgroups
     * @return IGroup[] groups the work record belongs to
     */
    public IGroup[] getGroupsForWorkRecord(List existingGroups, IWorkRecord workRecord, List subgroupings);
 
    /**
     * Get comparator that compares groups of this grouping
     */
    public Comparator getGroupComparator();
}
