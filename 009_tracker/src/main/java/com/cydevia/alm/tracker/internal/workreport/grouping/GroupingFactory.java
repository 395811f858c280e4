/*
 * Singleton registry of the available groupings. The constructor records each grouping's id,
 * label, class and default flag, indexes the entries by id, and builds an unmodifiable list of
 * Option entries in registration order. createGroupings turns a list of ids into fresh grouping
 * instances by reflection and keeps the input order. That order matters because Group takes the
 * first entry of a subgroupings list as its next level. getDefaultGroupingId returns the first
 * option flagged as default.
 */
package com.cydevia.alm.tracker.internal.workreport.grouping;

import com.cydevia.alm.tracker.internal.workreport.Option;
import com.cydevia.alm.tracker.workreport.IWorkReportManager;
import com.cydevia.platform.persistence.WrapperException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GroupingFactory {
   
    /**
     * Created eagerly when the class loads, so the constructor runs once.
     */
    private static GroupingFactory instance = new GroupingFactory();

    public static GroupingFactory getInstance() {
        return instance;
    }
    
    /**
     * Keyed by grouping id. A repeated id would replace the earlier entry in this map, while both
     * entries would still appear in the options list.
     */
    private Map contributionsMap; // of GroupingContribution
    
    private Collection groupingOptions; // option IDs and labels of all contributions
    
    /**
     * Pairs a grouping's id and label with the class to instantiate and whether it is the default
     * choice.
     */
    private static class GroupingContribution {
        private String id;
        private String label;
        private Class clazz;
        private boolean isDefault;
        
        public GroupingContribution(String id, String label, Class clazz, boolean isDefault) {
            this.id = id;
            this.label = label;
            this.clazz = clazz;
            this.isDefault = isDefault;
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public Class getContributedClass() {
            return clazz;
        }

        public boolean isDefault() {
            return isDefault;
        }
        
    }
    
    /**
     * The order of registration here is the order that getGroupingOptions returns.
     */
    private GroupingFactory() {
        List contributions = new ArrayList();

        contributions.add(
                new GroupingContribution(ProjectGroupGrouping.ID, ProjectGroupGrouping.LABEL, ProjectGroupGrouping.class, false));

        contributions.add(
                new GroupingContribution(ProjectGrouping.ID, ProjectGrouping.LABEL, ProjectGrouping.class, false));

        contributions.add(
                new GroupingContribution(CategoryGrouping.ID, CategoryGrouping.LABEL, CategoryGrouping.class, false));

        contributions.add(
                new GroupingContribution(UserGrouping.ID, UserGrouping.LABEL, UserGrouping.class, true));

        contributions.add(
                new GroupingContribution(WorkItemTypeGrouping.ID, WorkItemTypeGrouping.LABEL, WorkItemTypeGrouping.class, false));

        contributions.add(
                new GroupingContribution(WorkItemGrouping.ID, WorkItemGrouping.LABEL, WorkItemGrouping.class, false));
        
        contributions.add(
                new GroupingContribution(WorkRecordTypeGrouping.ID, WorkRecordTypeGrouping.LABEL, WorkRecordTypeGrouping.class, false));
        
        //feed to maps
        contributionsMap = new HashMap();
        List options = new ArrayList(contributions.size());
        Iterator iter = contributions.iterator();
        while (iter.hasNext()) {
            GroupingContribution contrib = (GroupingContribution) iter.next();
            contributionsMap.put(contrib.getId(), contrib);
            options.add(new Option(contrib.getId(), contrib.getLabel(), contrib.isDefault));
        }
        groupingOptions = Collections.unmodifiableList(options);
    }
    
    public Collection getGroupingOptions() {
        return groupingOptions;
    }
    
    /**
     * Each call creates a new instance through the class's no-argument constructor. An unknown id
     * throws IllegalArgumentException, and any reflection failure is rethrown wrapped in
     * WrapperException.
     */
    private IGrouping createGrouping(String id) {
        GroupingContribution contrib = (GroupingContribution) contributionsMap.get(id);
        if (contrib == null) {
            throw new IllegalArgumentException("unknown grouping: " + id);
        }
        
        try {
            return (IGrouping) contrib.getContributedClass().newInstance();
        } catch (Exception e) {
            throw new WrapperException(e);
        }
    }

    /**
     * The result keeps the order of ids. An unknown id aborts the whole call, so no partial list
     * is returned.
     */
    public List createGroupings(List ids) {
        List result = new ArrayList(ids.size());
        Iterator iter = ids.iterator();
        while (iter.hasNext()) {
            String id = (String) iter.next();
            result.add(createGrouping(id));
        }
        return result;
    }
    
    /**
     * Scans the options in registration order. With the registrations above, the result is
     * UserGrouping.ID. The fallback to the first option applies only if no option is flagged as
     * default.
     */
    public String getDefaultGroupingId() {
        Iterator iter = groupingOptions.iterator();
        while (iter.hasNext()) {
            IWorkReportManager.IOption option = (IWorkReportManager.IOption) iter.next();
            if (option.isDefault()) {
                return option.getId();
            }
        }
        return ((IWorkReportManager.IOption)groupingOptions.iterator().next()).getId();
    }

    public String getUserGroupingId() {
        return UserGrouping.ID;
    }
}
