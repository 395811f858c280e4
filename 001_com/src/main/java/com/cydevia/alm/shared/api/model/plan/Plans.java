/*
 * Entry point to plans: getBy() is narrowed to plan selectors, search supports templates, creation
 * and existence checks both pick plans through PlanSelectors, and can() reaches permissions.
 */
package com.cydevia.alm.shared.api.model.plan;

import com.cydevia.alm.shared.api.model.CanCreateModelObject;
import com.cydevia.alm.shared.api.model.HasExistenceCheck;
import com.cydevia.alm.shared.api.model.ModelObjectsBase;
import com.cydevia.alm.shared.api.model.ModelObjectsSearchWithTemplates;

import org.jetbrains.annotations.NotNull;

public interface Plans extends ModelObjectsBase<Plan, PlanReference>, CanCreateModelObject<PlanSelector<UpdatablePlan>>, HasExistenceCheck<PlanSelector<Boolean>> {

	@Override
	@NotNull
	PlanSelector<? extends Plan> getBy();

	@Override
	@NotNull
	ModelObjectsSearchWithTemplates<? extends Plan> search();

	@NotNull
	PlansPermissions can();
}
