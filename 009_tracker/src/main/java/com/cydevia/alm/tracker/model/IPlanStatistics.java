/*
 * Declares serializable plan figures: each float measure has a matching AsString form, asString
 * formats any float, and int counts cover resolved, unresolved and planned items.
 */
package com.cydevia.alm.tracker.model;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public interface IPlanStatistics extends Serializable {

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
    public String asString(float f);

    float idealProgress();

    @NotNull
    String idealProgressAsString();

    float progress();

    @NotNull
    String progressAsString();
}
