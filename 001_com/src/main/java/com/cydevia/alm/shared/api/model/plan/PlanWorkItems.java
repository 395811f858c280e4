/*
 * A plan's work items as a sized iterable, with ordered and resolvable views and a per-item
 * planned estimate that may be null.
 */
package com.cydevia.alm.shared.api.model.plan;

import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PlanWorkItems extends IterableWithSize<WorkItem> {

	@NotNull
	IterableWithSize<WorkItem> ordered();

	@NotNull
	IterableWithSize<WorkItem> resolvable();

	@Nullable
	Float plannedEstimateFor(@NotNull WorkItem wi);
}
