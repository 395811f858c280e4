/*
 * Workflow object permissions for a work item, plus a check on whether commenting is permitted.
 */
package com.cydevia.alm.shared.api.model.wi;

import com.cydevia.alm.shared.api.model.workflow.WorkflowObjectPermissions;

public interface WorkItemPermissions extends WorkflowObjectPermissions
{

	boolean comment();

}
