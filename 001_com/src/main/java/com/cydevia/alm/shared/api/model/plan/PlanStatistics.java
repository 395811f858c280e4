/*
 * Read-only view of a plan's progress figures, pairing each float or count with a string form,
 * with asString formatting any given value.
 */
package com.cydevia.alm.shared.api.model.plan;

import org.jetbrains.annotations.NotNull;

public interface PlanStatistics {

	float done();

	float todo();

	int numberOfResolved();

	int numberOfUnresolved();

	@NotNull
	String doneAsString();

	@NotNull
	String todoAsString();

	float planned();

	int numberOfPlanned();

	@NotNull
	String plannedAsString();

	@NotNull
	String asString(float value);

	float idealProgress();

	@NotNull
	String idealProgressAsString();

	float progress();

	@NotNull
	String progressAsString();
}
