/*
 * Holds the plan that statistics calculators share and derives estimate and progress helpers from
 * it; subclasses produce the statistics in result.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.IPlanStatistics;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractPlanStatisticsCalculator {

	@NotNull
	protected final IPlan plan;

	public AbstractPlanStatisticsCalculator(@NotNull final IPlan plan) {
		this.plan = plan;
	}

	@NotNull
	public abstract IPlanStatistics result();

	protected final boolean isDefaultEstimateDefined() {
		return plan.getDefaultEstimate() != null;
	}

	protected final float getDefaultEstimate() {
		// Falls back to 1 when the plan has no default estimate: an estimate of 2.5 gives 2.5f,
		// and none gives 1.0f.
		return isDefaultEstimateDefined() ? plan.getDefaultEstimate()
				.floatValue() : 1;
	}

	@NotNull
	protected final String getProjectId() {
		return plan.getProjectId();
	}

	@NotNull
	protected final String getPlanId() {
		return plan.getId();
	}

	protected float calculateIdealProgressFactor() {
		// Evaluates the plan's ideal progress factor at the plan's own current date.
		return plan.getIdealProgressFactor(plan.getCurrentDate());
	}

}
