/*
 * Adapts an IPlan to the PlanUtils interface, answering most queries by forwarding them straight
 * to the plan. Old-API objects that come back are wrapped in proxies bound to the same
 * transaction. The ProxyPlan is kept only to build link helpers, while the IPlan answers every
 * data query, and no field changes after construction.
 */
package com.cydevia.alm.server.api.model.plan;

import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.model.plan.PlanUtils;
import com.cydevia.alm.shared.api.model.plan.internal.PlanLinksUtil;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.LazyWrappingIterable;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.IWorkItem;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ProxyPlanUtils implements PlanUtils {

	/**
	 * The API facade of the same plan, passed to PlanLinksUtil so that links are built from the
	 * public Plan object.
	 */
	@NotNull private final ProxyPlan proxyPlan;
	@NotNull private final IPlan plan;
	/**
	 * Shared by every proxy this class creates, so wrapped plans and work items read through the
	 * same transaction.
	 */
	@NotNull private final InternalReadOnlyTransaction transaction;
	
	
	ProxyPlanUtils(@NotNull ProxyPlan proxyPlan, @NotNull IPlan plan, @NotNull InternalReadOnlyTransaction transaction) {
		this.proxyPlan = proxyPlan;	
		this.plan = plan;
		this.transaction = transaction;
	}
	
	
	@Override
	public boolean areValuesInHours() {
		return plan.areValuesInHours();
	}

	
	@Override
	public boolean wasStarted() {
		return plan.wasStarted();
	}

	
	@Override
	public boolean isFinished() {
		return plan.isFinished();
	}

	
	@Override
	@Nullable
	public Plan getFinishedPlan() {
		IPlan finishedPlan = plan.getFinishedPlan();
		// A null from the underlying plan is passed through as null; otherwise a new ProxyPlan is
		// created on each call.
		return finishedPlan != null ? new ProxyPlan(finishedPlan, transaction) : null; 
	}

	
	@Override
	@NotNull
	public Date currentDate() {
		return plan.getCurrentDate();
	}

	
	@Override
	public float idealProgressFactor(@NotNull Date date) {
		return plan.getIdealProgressFactor(date);
	}

	
	@Override
	@NotNull
	public String statusName() {
		IStatusOpt status = plan.getStatus();
		// A plan with no status yields an empty string instead of null, which keeps the @NotNull
		// contract.
		return status == null ? "" : status.getName();
	}

	
	@Override
	@NotNull
	public PortalLink getPrioritizationLink() {
		// A new PlanLinksUtil is made on each call; no links are cached.
		return new PlanLinksUtil(proxyPlan).getPrioritizationLink();
	}
	

	@Override
	@NotNull
	public PortalLink getOpenInTableLink() {
		return new PlanLinksUtil(proxyPlan).getOpenInTableLink();
	}
	
	
	@Override
	public boolean isRichPagePlan() {
		return plan.isRichPagePlan();
	}

	
	@Override
	@NotNull
	public IterableWithSize<WorkItem> getResolvableItems() {
		// The resolvable items are put in a StrictListImpl, and each is wrapped only when
		// iteration reaches it, through the transaction's work-item lookup rather than by building
		// a ProxyWorkItem directly.
		return new LazyWrappingIterable<IWorkItem, WorkItem>(new StrictListImpl<IWorkItem>(plan.getResolvableItems())) {
			@Override
			@NotNull
			protected WorkItem wrap(@NotNull IWorkItem element) {
				return transaction.workItems().getBy().oldApiObject(element);
			}
		};
	}
}
