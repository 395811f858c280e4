/*
 * Work item permissions that reuse the workflow object checks and add a comment check, which asks
 * the wrapped item's own permissions.
 */
package com.cydevia.alm.server.api.model.wi;

import com.cydevia.alm.server.api.model.workflow.ProxyWorkflowObjectPermissions;
import com.cydevia.alm.shared.api.model.wi.WorkItemPermissions;
import com.cydevia.alm.tracker.model.IWorkItem;

import org.jetbrains.annotations.NotNull;

public class ProxyWorkItemPermissions extends ProxyWorkflowObjectPermissions<IWorkItem> implements WorkItemPermissions {
    
    public ProxyWorkItemPermissions(@NotNull IWorkItem object) {
        super(object);
    }
    
    @Override
    public final boolean comment() {
        return object.can().comment();
    }
    
}
