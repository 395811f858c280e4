/*
 * Declares one series; setters return HcSerie for chaining, and dashType, marker, type and data
 * return sub-objects.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HcSerie extends GenericHcObject
{
    HcSerie color(@Nullable String val);
    @NotNull HcSerie name(@NotNull String val);
    @NotNull HcSerie fillColor(@Nullable String val);
    @NotNull HcSerie fillOpacity(@Nullable Number val);
    @NotNull HcSerie negativeColor(@Nullable String val);

    /**
     * dashType() and type() lead to selectors whose methods return void, which ends the chain.
     */
    @NotNull HcSerieDashType dashType();
    @NotNull HcMarker marker();
    @NotNull HcTypeSelector type();
    @NotNull HcSerieData data();
}
