/*
 * Writable view of a work item: fields() returns updatable field types, and delete() removes the
 * item.
 */
package com.cydevia.alm.shared.api.model.wi;

import com.cydevia.alm.shared.api.model.UpdatableModelObjectBase;

import org.jetbrains.annotations.NotNull;

public interface UpdatableWorkItem extends
	WorkItem,
	UpdatableModelObjectBase<WorkItem, WorkItemReference>
{

	@NotNull
	@Override
	UpdatableWorkItemFields fields();

	void delete();

}
