/*
 * Works out, inside a read-only transaction, how much each listed work item's planned estimate in
 * one plan differs between the item's original and current versions, keeping only the nonzero
 * differences. The constructor records the plan and items. initialize fills the delta map in
 * GWT-incompatible code. setToDetails then hands the map to the matching sidebar details.
 */
package com.cydevia.alm.shared.tracker.sidebar.planning;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.reina.web.shared.util.Logger;

import org.jetbrains.annotations.NotNull;

public final class PlanningSidebarUpdatedEstimatesRequest implements CanBeInitializedOnServer {
	
	private PlanReference planReference;
	private StrictHashSet<WorkItemReference> items;
	
	/**
	 * Holds only items whose estimate changed; the map stays empty if initialize never ran or
	 * nothing differed.
	 */
	@NotNull
	private StrictMap<WorkItemReference, Float> deltas = new StrictMapImpl<WorkItemReference, Float>();

	public PlanningSidebarUpdatedEstimatesRequest(@NotNull PlanReference planReference, @NotNull StrictHashSet<WorkItemReference> items) {
		super();
		this.planReference = planReference;
		this.items = items;
	}

	//for rpc
	@SuppressWarnings("unused")
	private PlanningSidebarUpdatedEstimatesRequest() {
		
	}
	
	/**
	 * The plan is resolved once, and each item is compared as its original and current version
	 * against that plan. A missing estimate counts as 0. For example, original 3 and current 5
	 * store 2; no estimate and current 4 store 4; equal values store nothing.
	 */
	@GwtIncompatible
	@Override
	public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
		Plan plan = this.planReference.getCurrent(transaction);
		for (WorkItemReference item : this.items) {
			float originalEstimate = getNotNullEstimate(plan, item.getOriginal(transaction));
			float currentEstimate = getNotNullEstimate(plan, item.getCurrent(transaction));
			if (originalEstimate != currentEstimate) {
				deltas.put(item, currentEstimate - originalEstimate);
			}
		}
	}

	private float getNotNullEstimate(@NotNull Plan plan, @NotNull WorkItem item) {
		Float estimate = plan.items().plannedEstimateFor(item);
		return estimate != null ? estimate : 0;
	}
	
	/**
	 * The deltas are applied only when the details belong to the same plan; otherwise the mismatch
	 * is logged and the details are left untouched.
	 */
	public void setToDetails(final @NotNull PlanningSidebarDetails details) {
		if (details.getReference().equals(this.planReference)) {
			details.items.setOriginalItemsEstimateDetlas(deltas);
		} else {
			Logger.error("Different plan in PlanningSidebarUpdatedEstimatesRequest.setToDetails - expected: " + this.planReference + " actual: " + details.getReference());			
		}
	}
	

}
