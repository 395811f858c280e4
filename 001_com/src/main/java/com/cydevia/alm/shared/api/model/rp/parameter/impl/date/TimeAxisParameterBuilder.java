/*
 * Fluent builder that writes straight into a TimeAxisParameterImpl: its from date, its to date and
 * its scale. Every setter changes the shared result and returns this for chaining. The public
 * constructor wraps a new parameter. The package-private one wraps an existing parameter, so set()
 * can edit it in place.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.date;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.ScaleType;
import com.cydevia.alm.shared.api.model.rp.parameter.TimeAxisParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterImplBase;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public final class TimeAxisParameterBuilder extends ParameterImplBase.Builder<TimeAxisParameterImpl, TimeAxisParameter, TimeAxisParameter.Builder> implements TimeAxisParameter.Builder {

    public TimeAxisParameterBuilder(@NotNull String label, @NotNull UiContext context) {
        super(new TimeAxisParameterImpl(label, context));
    }

    /**
     * Wraps the given instance without copying, so every change goes directly to that parameter.
     */
    TimeAxisParameterBuilder(@NotNull TimeAxisParameterImpl parameter) {
        super(parameter);
    }

    @Override
    public @NotNull TimeAxisParameterBuilder fromRelative(int relativeShift) {
        // The shift is in days from today; negative values point back, for example -30 as in the
        // RelativeShift presets.
        result.from.value.setRelative(relativeShift);
        return this;
    }

    @Override
    public @NotNull TimeAxisParameterBuilder fromAbsolute(@NotNull Date date) {
        result.from.value.setAbsolute(date);
        return this;
    }

    @Override
    public @NotNull TimeAxisParameterBuilder toRelative(int relativeShift) {
        result.to.value.setRelative(relativeShift);
        return this;
    }

    @Override
    public @NotNull TimeAxisParameterBuilder toAbsolute(@NotNull Date date) {
        result.to.value.setAbsolute(date);
        return this;
    }

    /**
     * Same effect as scale(ScaleType.day).
     */
    @Override
    public @NotNull TimeAxisParameterBuilder scaleDay() {
        result.scale.scaleType = ScaleType.day;
        return this;
    }

    @Override
    public @NotNull TimeAxisParameterBuilder scaleWeek() {
        result.scale.scaleType = ScaleType.week;
        return this;
    }

    @Override
    public @NotNull TimeAxisParameterBuilder scaleMonth() {
        result.scale.scaleType = ScaleType.month;
        return this;
    }

    @Override
    public @NotNull TimeAxisParameterBuilder dependencySource(boolean value) {
        // The flag is set on the composite and on each of the three children, because each child
        // keeps its own flag; setting only the composite would leave the children out of step.
        super.dependencySource(value);
        result.from.setIsDependencySource(value);
        result.to.setIsDependencySource(value);
        result.scale.setIsDependencySource(value);
        return this;
    }

    @Override
    public @NotNull TimeAxisParameterBuilder dependencyTarget(boolean value) {
        // Mirrors dependencySource: the composite and each child get the same target flag.
        super.dependencyTarget(value);
        result.from.setIsDependencyTarget(value);
        result.to.setIsDependencyTarget(value);
        result.scale.setIsDependencyTarget(value);
        return this;
    }

    @Override
    public @NotNull TimeAxisParameterBuilder scale(@NotNull ScaleType scale) {
        result.scale.scaleType = scale;
        return this;
    }

    @Override
    public @NotNull TimeAxisParameterBuilder baseDate(int baseDate) {
        // Stored on the scale child as given, with no range check.
        result.scale.baseDate = baseDate;
        return this;
    }

}
