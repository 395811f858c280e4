/*
 * Exposes a plan's progress figures by forwarding every call unchanged to a wrapped tracker
 * IPlanStatistics. Counts, float amounts and their string forms all come from the delegate, and
 * nothing is computed or stored here apart from the delegate reference.
 */
package com.cydevia.alm.server.api.model.plan;

import com.cydevia.alm.shared.api.model.plan.PlanStatistics;
import com.cydevia.alm.tracker.model.IPlanStatistics;

import org.jetbrains.annotations.NotNull;

public class PlanStatisticsImpl implements PlanStatistics {

    /**
     * No result is kept here, so each call returns whatever the delegate reports at that moment.
     */
    @NotNull
    private final IPlanStatistics delegate;

    public PlanStatisticsImpl(@NotNull IPlanStatistics delegate) {
        this.delegate = delegate;
    }

    @Override
    public float done() {
        return this.delegate.done();
    }

    @Override
    public float todo() {
        return this.delegate.todo();
    }

    @Override
    public int numberOfResolved() {
        return this.delegate.numberOfResolved();
    }

    @Override
    public int numberOfUnresolved() {
        return this.delegate.numberOfUnresolved();
    }

    @NotNull
    @Override
    public String doneAsString() {
        return this.delegate.doneAsString();
    }

    @NotNull
    @Override
    public String todoAsString() {
        return this.delegate.todoAsString();
    }

    @Override
    public float planned() {
        return this.delegate.planned();
    }

    @Override
    public int numberOfPlanned() {
        return this.delegate.numberOfPlanned();
    }

    @NotNull
    @Override
    public String plannedAsString() {
        return this.delegate.plannedAsString();
    }

    @NotNull
    @Override
    public String asString(float value) {
        // Formatting of any given value is left to the delegate, so numbers formatted here match
        // the delegate's own string getters.
        return this.delegate.asString(value);
    }

    @Override
    public float idealProgress() {
        return this.delegate.idealProgress();
    }

    @NotNull
    @Override
    public String idealProgressAsString() {
        return this.delegate.idealProgressAsString();
    }

    @Override
    public float progress() {
        return this.delegate.progress();
    }

    @NotNull
    @Override
    public String progressAsString() {
        return this.delegate.progressAsString();
    }
}
