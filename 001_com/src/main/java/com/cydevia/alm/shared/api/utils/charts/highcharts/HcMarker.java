/*
 * Declares point marker settings as setters that chain; symbol() returns HcMarkerSymbol, whose
 * methods return void.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HcMarker extends GenericHcObject
{
    @NotNull HcMarker enabled(boolean val);
    @NotNull HcMarker fillColor(@Nullable String val);
    @NotNull HcMarker height(@Nullable Number val);
    @NotNull HcMarker lineColor(@Nullable String val);
    @NotNull HcMarker lineWidth(@Nullable Number val);
    @NotNull HcMarker radius(@Nullable Number val);
    /**
     * Because symbol choices return void, call symbol() last or in a statement of its own.
     */
    @NotNull HcMarkerSymbol symbol();
    @NotNull HcMarker width(@Nullable Number val);
}
