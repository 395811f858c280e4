/*
 * Answers the sign and manage-signatures permission checks for a workflow object by forwarding
 * each to the wrapped object's own can() result, while the inherited proxy supplies the general
 * model permissions.
 */
package com.cydevia.alm.server.api.model.workflow;

import com.cydevia.alm.server.api.model.ProxyModelObjectPermissions;
import com.cydevia.alm.shared.api.model.workflow.WorkflowObjectPermissions;
import com.cydevia.alm.tracker.model.IWorkflowObject;

import org.jetbrains.annotations.NotNull;

public class ProxyWorkflowObjectPermissions<T extends IWorkflowObject> extends ProxyModelObjectPermissions<T> implements WorkflowObjectPermissions {

    public ProxyWorkflowObjectPermissions(@NotNull T object) {
        super(object);
    }

    @Override
    public final boolean sign() {
        return object.can().sign();
    }

    @Override
    public final boolean manageSignatures() {
        return object.can().manageSignatures();
    }

}
