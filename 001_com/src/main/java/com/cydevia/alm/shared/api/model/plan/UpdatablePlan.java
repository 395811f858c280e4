package com.cydevia.alm.shared.api.model.plan;

import com.cydevia.alm.shared.api.model.UpdatableModelObjectBase;

import org.jetbrains.annotations.NotNull;

/**
 * Plan that can be changed; fields and items return their updatable forms.
 */
public interface UpdatablePlan extends Plan, UpdatableModelObjectBase<Plan, PlanReference> {

	@Override
	@NotNull
	UpdatablePlanFields fields();

	@Override
	@NotNull
	UpdatablePlanWorkItems items();

	/**
	 * Removes the plan itself.
	 */
	public void delete();

	/**
	 * <b>Note</b>: this method does <b>not</b> set the plan as template <br/>
	 * This means that {@link UpdatablePlanFields#isTemplate()} will be changed in another call if then copy of template is expected.<br/>
	 * <br/>
	 * In addition to wi, this method also copies set of fields set to be copied during plan creation from template
	 */
	public void copyFromTemplate(@NotNull Plan planTemplate);
}
