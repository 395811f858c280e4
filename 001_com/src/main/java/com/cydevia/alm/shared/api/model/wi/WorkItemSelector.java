/*
 * Work item selector that also accepts a project id and item id pair, yielding the selector's
 * result type T.
 */
package com.cydevia.alm.shared.api.model.wi;

import com.cydevia.alm.shared.api.model.ModelObjectSelector;

import org.jetbrains.annotations.NotNull;

public interface WorkItemSelector<T> extends ModelObjectSelector<T, WorkItemSelector<T>, WorkItemReference>
{

	@NotNull
	T ids(@NotNull String projectId, @NotNull String id);

}
