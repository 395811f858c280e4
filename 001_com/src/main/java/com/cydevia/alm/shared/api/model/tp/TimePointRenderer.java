/*
 * Renderer for time points, where withTime() and withTime(boolean) control whether the time is
 * included in the output.
 */
package com.cydevia.alm.shared.api.model.tp;

import com.cydevia.alm.shared.api.model.Renderer;

import org.jetbrains.annotations.NotNull;

public interface TimePointRenderer extends Renderer<TimePointRenderer> {

    @NotNull
    TimePointRenderer withTime();

    @NotNull
    TimePointRenderer withTime(boolean includeTime);

}
