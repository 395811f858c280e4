/*
 * Collection-level entry point for work items: getBy returns a selector for lookups, and can
 * exposes creation and modification permissions.
 */
package com.cydevia.alm.shared.api.model.wi;

import com.cydevia.alm.shared.api.model.HasTypes;
import com.cydevia.alm.shared.api.model.ModelObjectsBase;

import org.jetbrains.annotations.NotNull;

public interface WorkItems
	extends
		ModelObjectsBase<WorkItem, WorkItemReference>,
		HasTypes
{

	@NotNull
	@Override
	WorkItemSelector<? extends WorkItem> getBy();

	@NotNull
	WorkItemsPermissions can();

}
