/*
 * Permission checks within one scope: whether a work item of a given type may be created, and
 * which type options are allowed.
 */
package com.cydevia.alm.shared.api.model.wi;

import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;

import org.jetbrains.annotations.NotNull;

public interface WorkItemsInScopePermissions
{

	boolean createWorkItemOfType(@NotNull String type);

	@NotNull
	IterableWithSize<EnumOption> createWorkItemOfTypes();

}
