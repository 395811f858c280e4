package com.cydevia.alm.tracker.model;

/**
 * Provides permissions for user in the context of the work item.
 */
public interface IWorkItemPermissions
        extends
            IWorkflowObjectPermissions {
}
