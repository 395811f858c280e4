package com.cydevia.alm.shared.api.model.plan;

/**
 * Work items of an updatable plan, with removal of unresolved ones.
 */
public interface UpdatablePlanWorkItems extends PlanWorkItems {

	/**
	 * Deletes unresolved WIs from plan.
	 */
	void removeUnresolvable();

}
