/*
 * Adds two signature-related permission checks to the general model-object permissions.
 */
package com.cydevia.alm.shared.api.model.workflow;

import com.cydevia.alm.shared.api.model.ModelObjectPermissions;

public interface WorkflowObjectPermissions extends ModelObjectPermissions {

    public boolean sign();

    public boolean manageSignatures();

}
