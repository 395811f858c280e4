/*
 * Renderer for plans whose one extra option controls whether the due date is included.
 */
package com.cydevia.alm.shared.api.model.plan;

import com.cydevia.alm.shared.api.model.Renderer;

import org.jetbrains.annotations.NotNull;

public interface PlanRenderer extends Renderer<PlanRenderer> {

	@NotNull
	PlanRenderer withDueDate(boolean includeDueDate);

	@NotNull
	PlanRenderer withDueDate();

}
