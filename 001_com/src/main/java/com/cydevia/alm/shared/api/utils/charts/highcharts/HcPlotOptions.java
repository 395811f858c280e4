/*
 * Entry point to plot options, returning separate pie and series option objects.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts;

import org.jetbrains.annotations.NotNull;

public interface HcPlotOptions extends GenericHcObject
{
    @NotNull HcPiePlotOptions pie();
    @NotNull HcSeriesPlotOptions series();
}
