/*
 * Presents a plan's work items as iterable API objects in three views: all items through the
 * delegating iteration, ordered items, and resolvable items. Each view queries the IPlan again
 * when it is requested and wraps items lazily as ProxyWorkItem in the shared transaction. The two
 * remaining methods pass straight through to the plan: one reads a planned estimate and the other
 * removes unresolvable items.
 */
package com.cydevia.alm.server.api.model.plan;

import com.cydevia.alm.server.api.model.wi.ProxyWorkItem;
import com.cydevia.alm.shared.api.model.plan.UpdatablePlanWorkItems;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.DelegatingIterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.LazyWrappingIterable;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.IWorkItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyPlanWorkItems extends DelegatingIterableWithSize<WorkItem> implements UpdatablePlanWorkItems {

	@NotNull private final IPlan plan;
	@NotNull private final InternalReadOnlyTransaction transaction;
	

	public ProxyPlanWorkItems(@NotNull IPlan plan, @NotNull InternalReadOnlyTransaction transaction) {
		this.plan = plan;
		this.transaction = transaction;
	}
	
	
	@Override
	@NotNull
	protected IterableWithSize<WorkItem> getIterable() {
		// Calls plan.getItems() on every call instead of caching a result.
		return lazyWrapItems(plan.getItems());
	}


	@Override
	@NotNull
	public IterableWithSize<WorkItem> ordered() {
		return lazyWrapItems(plan.getOrderedItems());
	}
	
	
	@Override
	@NotNull
	public IterableWithSize<WorkItem> resolvable() {
		return lazyWrapItems(plan.getResolvableItems());
	}
	
	
	@NotNull
	private IterableWithSize<WorkItem> lazyWrapItems(@NotNull Iterable<IWorkItem> originalItems) {
		// Using Strict List To Allow Two Or More Iterator Objects:
		StrictList<IWorkItem> items = new StrictListImpl<IWorkItem>(originalItems);
		// Elements are wrapped only as iteration reaches them, with one new ProxyWorkItem for each
		// element visited.
		return new LazyWrappingIterable<IWorkItem, WorkItem>(items) {
			@Override
			@NotNull
			protected WorkItem wrap(@NotNull IWorkItem element) {
				return new ProxyWorkItem(element, transaction);
			}
		};
	}
	
	
	@Override
	@Nullable
	public Float plannedEstimateFor(@NotNull WorkItem item) {
		// The cast requires the item to be a ProxyWorkItem; any other WorkItem implementation
		// raises ClassCastException here.
		IWorkItem workItem = ((ProxyWorkItem) item).getIWorkItem();
		// A null estimate from the plan is returned as it is.
		return plan.getPlannedEstimateForItem(workItem);
	}
	
	
	@Override
	public void removeUnresolvable() {
		plan.removeUnresolvableItems();
	}	

}
