package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.IPlanningConstraintOpt;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.spi.DelegatingOption;

/**
 * Delegating option for constraint in planning
 */
public class PlanningConstraintOpt extends DelegatingOption implements IPlanningConstraintOpt {

	/**
	 * Creates delegating option for constraint on planning
	 * @param option
	 */
	public PlanningConstraintOpt(IEnumOption option) {
		// All behaviour comes from the wrapped option.
		super(option);
	}

}
