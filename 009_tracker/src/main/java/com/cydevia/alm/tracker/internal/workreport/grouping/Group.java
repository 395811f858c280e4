package com.cydevia.alm.tracker.internal.workreport.grouping;

import com.cydevia.alm.tracker.model.IWorkRecord;

import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One node of the report tree; each level uses the next grouping in the list, and the last level
 * keeps the raw work records.
 */
public class Group implements IGroup, Comparable {

    private String groupingId;         // ID of the grouping of which this group is a part 
    private String label;              // label for this group, e.g. user name
    private URL hyperlink;             // hyperlink for this group, e.g. user URL
    private Object groupId;            // identification of this group, e.g. user id
    private List subgroups = new ArrayList();   // list of subgroups in this group
    private IGrouping subgrouping;     // grouping of the subgroups
    private List subgroupings;         // list of grouping for all lower-level subgroups
    private WorkInfo workInfo = new WorkInfo();  // accumulated work time for this group
    private IWorkRecord ignore = null; // temporarily ignored WorkRecord (not passed on to subgroups)
    private List workRecords;          // list of work records if this group has no subgroups (leaf), null otherwise
    
    /**
     * Create a new group
     */
    public Group(String groupingId, String label, URL hyperlink, Object groupId, List subgroupings) {
        this.groupingId = groupingId;
        this.label = label;
        this.hyperlink = hyperlink;
        this.groupId = groupId;
        // The list is copied before the first element is removed, so the caller's list and sibling
        // groups are not changed.
        this.subgroupings = new ArrayList(subgroupings);
        this.subgrouping = null;
        //set subgrouping if there are more grouping levels, otherwise set WorkRecord list
        if (!subgroupings.isEmpty()) {
            subgrouping = (IGrouping) this.subgroupings.remove(0);
        } else {
            // if no subgroupings remaining then this is the lowest level subgroup (leaf)
            this.workRecords = new ArrayList();
        }
    }



    /**
     * {@inheritDoc}
     */
    public String getGroupingId() {
        return groupingId;
    }



    /**
     * {@inheritDoc}
     */
    public String getLabel() {
        return label;
    }



    /**
     * {@inheritDoc}
     */
    public URL getHyperlink() {
        return hyperlink;
    }



    /**
     * {@inheritDoc}
     */
    public Object getGroupId() {
        return groupId;
    }



    /**
     * {@inheritDoc}
     */
    public List getSubgroups() {
        if (subgrouping != null) {
            // A null comparator makes the sort use compareTo, so labels are ordered and NONE_LABEL
            // comes last.
            Collections.sort(subgroups, subgrouping.getGroupComparator());
        }
        return subgroups;
    }



    /**
     * {@inheritDoc}
     */
    public WorkInfo getWorkInfo() {
        return workInfo;
    }
    
    /**
     * {@inheritDoc}
     */
    public List getWorkRecords() {
        return workRecords != null ? Collections.unmodifiableList(workRecords) : null;
    }

    /**
     * {@inheritDoc}
     */
    public void acceptWorkRecord(IWorkRecord workRecord) {
        
        if (workRecords != null) {
            workRecords.add(workRecord);
        }
        
        // Time is added at every level, so each parent's total equals the sum of its whole
        // subtree.
        workInfo.addTimeSpent(workRecord.getDate().getDate(), workRecord.getTimeSpent());
        
        // An ignored record is counted here but not passed down, so a subgroup that also gets it
        // from another path is not counted twice.
        if (subgrouping != null && (ignore == null || !ignore.equals(workRecord))) {
            IGroup groups[] = subgrouping.getGroupsForWorkRecord(subgroups, workRecord, subgroupings);
            for (IGroup group : groups) {
                group.acceptWorkRecord(workRecord);
            }
        }
        // The ignore flag is cleared after every call, whether or not it matched.
        ignore = null;
    }

    /**
     * {@inheritDoc}
     */
    public void setIgnore(IWorkRecord workRecord) {
        this.ignore = workRecord;
    }

    /**
     * Interface for checking if children should accept work records
     *
     */
    public static interface IChildFilter {
        boolean accept(IGroup childGroup, IWorkRecord workRecord);
    }

    private Collator collator = Collator.getInstance();
    /**
     * Default ordering compares labels and puts NONE_LABEL last.
     */
    public int compareTo(Object o) {
        IGroup g = (IGroup)o;
        // A null label sorts like an empty string.
        String id1 = getLabel() != null ? getLabel() : "";
        String id2 = g.getLabel() != null ? g.getLabel() : "";
        boolean n1 = NONE_LABEL.equals(id1);
        boolean n2 = NONE_LABEL.equals(id2);
        if (n1 && !n2) {
            return 1;
        } else if (!n1 && n2) {
            return -1;
        } else {
            // Uses the default locale's Collator, so the order follows locale rules, not plain
            // character codes.
            return collator.compare(id1, id2);
        }
    }

}
