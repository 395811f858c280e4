/*
 * Entry point for time points; getBy returns a TimePointSelector that finds one by scope, project
 * or id.
 */
package com.cydevia.alm.shared.api.model.tp;

import com.cydevia.alm.shared.api.model.ModelObjectsBase;

import org.jetbrains.annotations.NotNull;

public interface TimePoints extends ModelObjectsBase<TimePoint, TimePointReference> {

    @NotNull
    TimePointSelector<? extends TimePoint> getBy();

}
