package com.cydevia.alm.administration.web.server.security;

import com.cydevia.subterra.base.data.identification.IContextId;

/**
 * Read, modify and project-creation checks for administration; the boolean methods report,
 * checkCanModify throws instead.
 */
public interface IAdministrationPolicy {

    /**
     * Check whether we have the permission to read from administration
     */
    public abstract boolean canRead(IContextId contextId);

    /**
     * Check whether we have the permission to modify for administration
     */
    public abstract boolean canModify(IContextId contextId);
    
    /**
     * Check whether we have the permission to modify for administration and throw a Runtime exception.
     */
    public abstract void checkCanModify(IContextId contextId);

    /**
     * Check whether we have the permission to create projects
     */
    public abstract boolean canCreateProject();
}
