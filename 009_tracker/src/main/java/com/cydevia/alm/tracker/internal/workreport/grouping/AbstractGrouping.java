/*
 * Shared base for the groupings that sort work records into report groups. getGroupsForWorkRecord
 * asks a subclass for the group keys of a record and reuses any group in the caller's list whose
 * key is equal; otherwise it builds a new Group from the subclass's GroupStub and appends it to
 * that list. The caller's list is therefore state that grows across calls, holding one group per
 * distinct key. Subclasses can also put keys in a set, so that the matching group counts the
 * record without handing it down to its subgroups. The protected helpers turn null strings into
 * empty ones and choose a name or a fallback id as a label.
 */
package com.cydevia.alm.tracker.internal.workreport.grouping;

import com.cydevia.alm.tracker.model.IWorkRecord;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.persistence.model.IPObject;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class AbstractGrouping implements IGrouping {

    /**
     * No own comparator; groups are sorted by their natural ordering.
     */
    public Comparator getGroupComparator() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public IGroup[] getGroupsForWorkRecord(List existingGroups, IWorkRecord workRecord, List subgroupings) {
        // getGroupIds fills this set with the keys whose groups must count the record but not pass
        // it on to their subgroups.
        Set ignoreGroupIds = new HashSet();
        Object[] groupIds = getGroupIds(workRecord, ignoreGroupIds);
        List groups = new ArrayList();
        for (Object groupId : groupIds) {
            IGroup group = findGroup(groupId, existingGroups);
            if (group == null) {

                // Reached only for keys with no group in existingGroups yet, so each key's stub is
                // built once per list, from the first record that carries it.
                GroupStub stub = getGroupStub(groupId, workRecord);
                String label = stub.getName();
                URL hyperlink = stub.getHyperlink();
                
                // The new group gets this grouping's id and the remaining subgroupings. Appending
                // it to the caller's list is what lets later records with the same key land in it.
                group = new Group(getId(), label, hyperlink, groupId, subgroupings);
                existingGroups.add(group);
            }
            // The ignore flag must be set before the caller calls acceptWorkRecord on the group.
            // Group clears it after that one accept.
            if (ignoreGroupIds.contains(groupId)) {
                group.setIgnore(workRecord);
            }
            
            groups.add(group);
        }
        return (IGroup[]) groups.toArray(new IGroup[groups.size()]);
    }

    /**
     * Linear search that compares the key with each group's id using equals; the first match is
     * returned.
     */
    private IGroup findGroup(Object groupId, List existingGroups) {
        Iterator iter = existingGroups.iterator();
        while (iter.hasNext()) {
            IGroup group = (IGroup) iter.next();
            if (groupId.equals(group.getGroupId())) {
                return group;
            }
        }
        return null;
    }

    protected abstract Object[] getGroupIds(IWorkRecord workRecord, Set ignoreGroupIds);

    protected abstract GroupStub getGroupStub(Object existingGroup, IWorkRecord workRecord);

    protected static class GroupStub {
        private Object id;
        private String name;
        private URL hyperlink;
        
        public GroupStub(Object id, String name, URL hyperlink) {
            this.id = id;
            this.name = name;
            this.hyperlink = hyperlink;
        }

        public Object getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public URL getHyperlink() {
            return hyperlink;
        }
    }
    
    protected String getString(String s) {
        return s != null ? s : "";
    }
    
    protected String getObjectName(IPObject po) {
        return po.getObjectId().getLocalId().getObjectName();
    }

    /**
     * Falls back to the id when ObjectUtils.emptyString reports the name as empty. For example, a
     * null name and id "dev" give "dev"; both null give "".
     */
    protected String getLabel(String name, String id) {
        return !ObjectUtils.emptyString(name) ? getString(name) : getString(id);
    }
}
