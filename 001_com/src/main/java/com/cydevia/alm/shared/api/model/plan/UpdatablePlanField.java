/*
 * A plan reference field that can be updated, choosing plans through PlanSelector.
 */
package com.cydevia.alm.shared.api.model.plan;

import com.cydevia.alm.shared.api.model.fields.UpdatableObjectReferenceField;

public interface UpdatablePlanField extends PlanField, UpdatableObjectReferenceField<Plan, PlanReference, PlanSelector<Plan>> {
}
