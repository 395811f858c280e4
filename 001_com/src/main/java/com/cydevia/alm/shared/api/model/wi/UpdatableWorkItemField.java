/*
 * Field that references one work item and can be updated, with its target picked through a work
 * item selector.
 */
package com.cydevia.alm.shared.api.model.wi;

import com.cydevia.alm.shared.api.model.fields.UpdatableObjectReferenceField;

public interface UpdatableWorkItemField extends
	WorkItemField,
	UpdatableObjectReferenceField<WorkItem, WorkItemReference, WorkItemSelector<WorkItem>>
{

}
