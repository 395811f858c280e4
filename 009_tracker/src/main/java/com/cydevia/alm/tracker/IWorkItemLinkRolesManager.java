/*
 * Declares lookups of the link roles that apply between a source and a target work item type
 * within a tracker project: the full allowed collection and one default role.
 */
package com.cydevia.alm.tracker;

import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITypeOpt;

import java.util.Collection;

public interface IWorkItemLinkRolesManager {

    /**
     * Gets allowed link roles
     */
    public Collection<ILinkRoleOpt> getAllowed (ITrackerProject project, ITypeOpt sourceWIType, ITypeOpt targetWIType);

    /**
     * Gets default link role
     */
    public ILinkRoleOpt getDefault (ITrackerProject project, ITypeOpt sourceWIType, ITypeOpt targetWIType);

}
