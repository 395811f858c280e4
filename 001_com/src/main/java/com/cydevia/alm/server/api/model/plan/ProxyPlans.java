/*
 * Entry point for finding, checking, creating and searching plans, backed by the tracker service's
 * planning manager, with each IPlan wrapped in a ProxyPlan tied to the transaction. Lookups go
 * through PlanSelectorImpl subclasses whose reference() resolves a PlanReference by project id and
 * plan id, plus the requested revision for reads. Permission checks resolve the project's context
 * id and ask the persistence policy about the "Plan" prototype; create and modify also refuse when
 * the transaction has a baseline revision.
 */
package com.cydevia.alm.server.api.model.plan;

import com.cydevia.alm.server.api.model.ProxyModelObjectsBase;
import com.cydevia.alm.server.api.model.ProxyModelObjectsSearchWithTemplates;
import com.cydevia.alm.shared.api.model.ModelObjectsSearchWithTemplates;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.api.model.plan.PlanSelector;
import com.cydevia.alm.shared.api.model.plan.PlansPermissions;
import com.cydevia.alm.shared.api.model.plan.UpdatablePlan;
import com.cydevia.alm.shared.api.model.plan.internal.InternalPlan;
import com.cydevia.alm.shared.api.model.plan.internal.InternalPlans;
import com.cydevia.alm.shared.api.transaction.WriteTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.LazyWrappingIterable;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ProxyPlans extends ProxyModelObjectsBase<Plan, PlanReference> implements InternalPlans {

	/**
	 * Looked up from the platform once per ProxyPlans instance, when the field is initialized.
	 */
	private final ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
	@NotNull private final InternalReadOnlyTransaction transaction; 
	
	
	public ProxyPlans(@NotNull InternalReadOnlyTransaction transaction) {
		this.transaction = transaction;
	}
	
	
	@Override
	@NotNull
	public PrototypeEnum prototype() {
		return PrototypeEnum.Plan;
	}
	
	
	@Override
	@NotNull
	public String getOldApiPrototype() {
		// The same prototype name is passed to the persistence-policy checks below.
		return "Plan";
	}

	
	@Override
	@NotNull
	public PlanSelector<InternalPlan> getBy() {
		return new PlanSelectorImpl<InternalPlan>() {
			@Override
			@NotNull
			public InternalPlan reference(@NotNull PlanReference reference) {
				// projectId() goes through ObjectUtils.notNull, so the reference must carry a
				// project id; its requested revision is passed on to the planning manager.
				return new ProxyPlan(trackerService.getPlanningManager().getPlan(ObjectUtils.notNull(reference.projectId()), reference.id(), reference.requestedRevision()), transaction);
			}
		};
	}


	@Override
	@NotNull
	public PlanSelector<Boolean> exists() {
		return new PlanSelectorImpl<Boolean>() {
			@Override
			@NotNull
			public Boolean reference(@NotNull PlanReference selected) {
				IPlan plan = trackerService.getPlanningManager().getPlan(ObjectUtils.notNull(selected.projectId()), selected.id(), selected.requestedRevision());
				// Existence means that the plan the planning manager returns is not marked
				// unresolvable.
				return !plan.isUnresolvable();
			}
		};
	}

	
	@Override
	@NotNull
	public PlanSelector<UpdatablePlan> create(@NotNull WriteTransaction writeTransaction) {
		return new PlanSelectorImpl<UpdatablePlan>() {
			@Override
			@NotNull
			public UpdatablePlan reference(@NotNull PlanReference selected) {
				// The plan is created from the project id and plan id alone, and the new IPlan is
				// wrapped in a ProxyPlan bound to this object's transaction.
				return new ProxyPlan(trackerService.getPlanningManager().createPlan(ObjectUtils.notNull(selected.projectId()), selected.id()), transaction);
			}
		};
	}

	
	@Override
	@NotNull
	public ModelObjectsSearchWithTemplates<InternalPlan> search() {
		// Checked before the search object is built; "dueDate created" is passed to
		// ProxyModelObjectsSearchWithTemplates along with this object.
		transaction.checkNotFinished();
		return new ProxyModelObjectsSearchWithTemplates(this, "dueDate created");
	}

	
	@NotNull
	static IterableWithSize<Plan> wrapPlans(@NotNull final List<IPlan> plans, @NotNull final InternalReadOnlyTransaction transaction) {
		// Each IPlan in the list becomes a new ProxyPlan only when iteration reaches it.
		return new LazyWrappingIterable<IPlan, Plan>(new StrictListImpl<IPlan>(plans)) {
			@Override
			@NotNull
			protected Plan wrap(@NotNull IPlan element) {
				return new ProxyPlan(element, transaction);
			}
		};
	}


	@Override
	public boolean canReadPlans(@NotNull String projectId) {
		// Reading has no baseline check, unlike create and modify below; only the policy for the
		// project's context decides.
		IContextId contextId = trackerService.getProjectsService().getProject(projectId).getContextId();
		return trackerService.getDataService().getPersistencePolicy().canReadInstances("Plan", contextId);
	}


	@Override
	public boolean canCreatePlans(@NotNull String projectId) {
		// A non-null baseline revision makes this return false without consulting the policy,
		// because the && stops at the first false operand. Example: with baseline "1234" the
		// result is false even if canCreateInstances would allow it; with null, the policy's
		// answer is returned.
		final String revision = transaction.context().baselineRevision();
		IContextId contextId = trackerService.getProjectsService().getProject(projectId).getContextId();
		if (revision == null
				&& trackerService.getDataService().getPersistencePolicy().canCreateInstances("Plan", contextId)) {
			return true;
		}
		return false;
	}


	@Override
	public boolean canModifyPlans(@NotNull String projectId) {
		// Same rule as canCreatePlans, applied to modification rights.
		final String revision = transaction.context().baselineRevision();
		IContextId contextId = trackerService.getProjectsService().getProject(projectId).getContextId();
		if (revision == null
				&& trackerService.getDataService().getPersistencePolicy().canModifyInstances("Plan", contextId)) {
			return true;
		}
		return false;
	}


	@Override
	@NotNull
	public PlansPermissions can() {
		// A fresh PlansPermissionsImpl is created on each call.
		return new PlansPermissionsImpl();
	}

}
