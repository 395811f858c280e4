package com.cydevia.alm.tracker.internal.workreport.grouping;

import com.cydevia.alm.tracker.model.IWorkRecord;

import java.net.URL;
import java.util.List;

public interface IGroup {

    /**
     * Label for the group of records with no value; Group.compareTo always sorts it last.
     */
    public static final String NONE_LABEL = "-- none --"; 

    /**
     * Get ID of the grouping of which this group is a part.
     */
    public String getGroupingId();
    
    /**
     * Get label of the group, e.g. user name or project name
     */
    public String getLabel();
    
    /**
     * Get URL for label, e.g. user URL or project URL. May be null!
     */
    public URL getHyperlink();
    
    /**
     * Get ID of the group, e.g. user ID
     */
    public Object getGroupId();
    
    /**
     * Get list of subgroups
     */
    public List getSubgroups();
    
    /**
     * Get work time for this group
     */
    public WorkInfo getWorkInfo();
    
    /**
     * Get list of work records if this group has no subgroups, or null if it has subgroups.
     */
    public List getWorkRecords();

    /**
     * Accept the given work record into the group (update time spent and pass work record
     * on to subgroup, if applicable)
     */
    public void acceptWorkRecord(IWorkRecord workRecord);
    
    /**
     * Set given work record not to be passed on to subgroups the next time it is accepted.
     */
    public void setIgnore(IWorkRecord workRecord);
}
