/*
 * Groups work records by the id of their work item's project, one group per project id. Each group
 * is labelled with the project's name, or with its id when the name is empty.
 */
package com.cydevia.alm.tracker.internal.workreport.grouping;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.model.IWorkRecord;
import com.cydevia.platform.i18n.Localization;

import java.util.Set;

public class ProjectGrouping extends AbstractGrouping {

    public static final String ID = "project";
    
    public static final String LABEL = Localization.getString("core.tracker.label.project");

    public String getId() {
        return ID;
    }

    public String getLabel() {
        return LABEL;
    }

    /**
     * Returns exactly one key, so each record lands in a single project group.
     */
    protected Object[] getGroupIds(IWorkRecord workRecord, Set ignoreGroupIds) {
        IProject project = getProject(workRecord);
        String projectId = project != null ? project.getId() : null;
        return new String[] {projectId};
    }

    
    private IProject getProject(IWorkRecord workRecord) {
        if (workRecord.getWorkItem() != null) {
            return workRecord.getWorkItem().getProject();
        } 
        return null;
    }

    /**
     * Reads the project from the record instead of from the key. The label is computed only for
     * the first record of each project, because later records reuse that group.
     */
    protected GroupStub getGroupStub(Object groupId, IWorkRecord workRecord) {
        IProject project = getProject(workRecord);
        String name = null;
        if (project != null) {
            name = getLabel(project.getName(), project.getId());
        }
        return new GroupStub(groupId, name, null);
    }

}
