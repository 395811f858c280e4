/*
 * Groups work records by the chain of project groups above their work item's project. Each record
 * gets one key per location path, from the project's own group up to the root "/". Every ancestor
 * key is also marked as ignored, so the record is counted in each ancestor's group without being
 * passed to that group's subgroups. A record without a work item gets no keys and joins no group
 * at this level.
 */
package com.cydevia.alm.tracker.internal.workreport.grouping;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.tracker.model.IWorkRecord;
import com.cydevia.platform.i18n.Localization;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ProjectGroupGrouping extends AbstractGrouping {

    public static final String ID = "projectGroup";
    
    public static final String LABEL = Localization.getString("core.tracker.label.projectGroup");

    private static final String ROOT_PATH = "/";

    public String getId() {
        return ID;
    }

    public String getLabel() {
        return LABEL;
    }

    /**
     * Suppose a project's group has path /a/b, its parent /a, and the root /. Then the keys are
     * [/a/b, /a, /], and only /a and / are ignored.
     */
    protected Object[] getGroupIds(IWorkRecord workRecord, Set ignoreGroupIds) {
        List temp = new ArrayList();
        IProject project = getProject(workRecord);
        if (project != null) {
            IProjectGroup group = project.getProjectGroup();
            String groupId = group.getLocation().getLocationPath();
            temp.add(groupId);
            // The loop ends only when a parent's path equals "/". The starting group is never
            // ignored, so only that group passes the record down to its subgroups.
            while (!groupId.equals(ROOT_PATH)) {
                // add group id to ignored groups list, because this group will be accepted for the current work record
                // in some subgroup 
                group = group.getParentProjectGroup();
                groupId = group.getLocation().getLocationPath();
                temp.add(groupId);
                ignoreGroupIds.add(groupId);
            }
            
        } 
        return temp.toArray(new String[temp.size()]);
    }

    
    private IProject getProject(IWorkRecord workRecord) {
        if (workRecord.getWorkItem() != null) {
            return workRecord.getWorkItem().getProject();
        } 
        return null;
    }

    /**
     * The location path serves as the label unchanged.
     */
    protected GroupStub getGroupStub(Object groupId, IWorkRecord workRecord) {
        return new GroupStub(groupId, groupId.toString(), null);
    }

}
