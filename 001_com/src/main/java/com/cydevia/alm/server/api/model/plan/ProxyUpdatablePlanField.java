/*
 * A single plan-reference field that can be set by selecting a plan through a PlanReference. set()
 * returns a selector whose reference() resolves the reference in the current transaction, stores
 * the plan in the field, and returns it.
 */
package com.cydevia.alm.server.api.model.plan;

import com.cydevia.alm.server.api.model.fields.ProxyObjectReferenceField;
import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.api.model.plan.PlanSelector;
import com.cydevia.alm.shared.api.model.plan.UpdatablePlanField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;

public final class ProxyUpdatablePlanField extends ProxyObjectReferenceField<Plan, PlanReference, PlanSelector<Plan>> implements UpdatablePlanField {

	ProxyUpdatablePlanField(@NotNull String id, @NotNull IPObject object, @NotNull InternalReadOnlyTransaction transaction) {
		super(id, object, transaction);
	}
	
	
	@Override
	@NotNull
	public PlanSelector<Plan> set() {
		return new PlanSelectorImpl<Plan>() {
			@Override
			@NotNull
			public Plan reference(@NotNull PlanReference selected) {
				// Resolved before storing, so the caller gets back the same Plan object that was
				// set.
				Plan plan = selected.getOriginal(transaction); 
				set(plan);
				return plan;
			}
		};
	}
}
