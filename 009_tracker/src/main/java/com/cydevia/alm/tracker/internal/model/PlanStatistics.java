package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.IPlanStatistics;
import com.cydevia.core.util.types.ThreadSafeNumberFormatWrapper;
import com.cydevia.core.util.types.duration.DurationTime;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.jetbrains.annotations.NotNull;

public final class PlanStatistics implements IPlanStatistics, Serializable {

    /**
     * The pattern drops trailing zeros and keeps at most two decimals, so 3.0 prints as 3 and
     * 2.456 as 2.46.
     */
    private static final NumberFormat NUMBER_FORMAT = new ThreadSafeNumberFormatWrapper(new DecimalFormat("0.##"));

    private final float done;
    private final float todo;
    private final int numberOfResolved;
    private final int numberOfUnresolved;
    private final boolean areValuesInHours;
    private final float idealProgressFactor;

    public PlanStatistics(float done, float todo, int numberOfResolved, int numberOfUnresolved, boolean areValuesInHours,
	    float idealProgressFactor) {
	this.done = done;
	this.todo = todo;
	this.numberOfResolved = numberOfResolved;
	this.numberOfUnresolved = numberOfUnresolved;
	this.areValuesInHours = areValuesInHours;
	this.idealProgressFactor = idealProgressFactor;
    }

    @Override
    public float done() {
	return this.done;
    }

    @Override
    public float todo() {
	return this.todo;
    }

    @Override
    public int numberOfResolved() {
	return this.numberOfResolved;
    }

    @Override
    public int numberOfUnresolved() {
	return this.numberOfUnresolved;
    }

    @Override
    public float planned() {
	return this.todo() + this.done();
    }

    @Override
    public int numberOfPlanned() {
	return this.numberOfResolved() + this.numberOfUnresolved();
    }

    @Override
    public @NotNull
    String asString(float value) {
	// Values are rounded to whole hours first, so 2.6 becomes a duration of 3 hours.
	if (this.areValuesInHours) {
	    return DurationTime.fromHours(Math.round(value)).toString();
	}
	return NUMBER_FORMAT.format(value);
    }

    @Override
    public @NotNull
    String doneAsString() {
	return this.asString(this.done());
    }

    @Override
    public @NotNull
    String todoAsString() {
	return this.asString(this.todo());
    }

    @Override
    public @NotNull
    String plannedAsString() {
	return this.asString(this.planned());
    }

    @Override
    public @NotNull
    String idealProgressAsString() {
	return this.asString(this.idealProgress());
    }

    @Override
    public float idealProgress() {
	return this.idealProgressFactor * this.planned();
    }

    @Override
    public float progress() {
	float planned = this.planned();

	// A near-zero planned total gives 0 instead of dividing by zero. Otherwise, 3 done of 12
	// planned gives 0.25.
	if (planned < 0.0000001) {
	    return 0f;
	}

	return this.done() / planned;
    }

    @Override
    public @NotNull
    String progressAsString() {
	// A progress of 0.25 becomes 25 and is shown as "25 %".
	float progressValue = this.progress() * 100;
	return Math.round(progressValue) + " %";
    }
}
