package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.model.IPObjectPermissions;

/**
 * Provides permissions for user in the context of the workflow object.
 */
public interface IWorkflowObjectPermissions
        extends
            IPObjectPermissions {
    /**
     * Get info if the signature operation is permitted.
     *
     * @return {@code true} if the signature operation is permitted
     */
    boolean sign();

    /**
     * Get info if the manage signatures operation is permitted.
     *
     * @return {@code true} if the manage signatures operation is permitted
     */
    boolean manageSignatures();

    /**
     * Get info if the comment operation is permitted.
     *
     * @return {@code true} if the comment operation is permitted
     */
    boolean comment();
}
