package com.cydevia.alm.tracker.activity;

import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import java.util.List;

/**
 * This interface provides translation of user or project id to a human readable format.
 * 
 * 
 */
public interface UserAndProjectResolver {
    /**
     * Resolves user name from user id.
     * 
     * @param userId
     */
    String getUserName(String userId);

    /**
     * Returns ID of the current user
     */
    String getCurrentUserId();

    /**
     * Resolves project name from project id.
     * 
     * @param projectId
     */
    String getProjectName(String projectId);

    /**
     * Resolves project id from context id.
     * 
     * @param contextId
     * @return project id or <code>null</code> if project doesn't exist
     */
    String getProjectIdForContextId(IContextId contextId);

    /**
     * Gets location of e.g. project for context id. 
     * @param iContextId
     * 
     * @return location or <code>null</code> if project doesn't exist
     */
    ILocation getLocationForContextId(IContextId iContextId);

    /**
     * Resolves context id for project id.
     * 
     * @param projectId
     * @return context id or <code>null</code> if project doesn't exist
     */
    IContextId getContextIdForProjectId(String projectId);

    /**
     * Returns list of projects accessible to current user in given context.
     * 
     * @param contextId
     * @return list of project ids.
     */
    List<String> getVisibleProjectsForCurrentUserInContext(IContextId contextId);

    /**
     * Checks if element with given id still exists.
     * 
     * @param contextId
     * @return true if element still exists.
     */
    boolean exists(IContextId contextId);
}
