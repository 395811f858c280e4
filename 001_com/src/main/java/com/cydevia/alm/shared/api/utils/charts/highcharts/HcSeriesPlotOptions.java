/*
 * Series plot settings: animation chains on this object, while dataLabels() returns the labels
 * object.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts;

import org.jetbrains.annotations.NotNull;

public interface HcSeriesPlotOptions extends GenericHcObject
{
    @NotNull HcSeriesPlotOptions animation(boolean val);
    @NotNull HcSeriesDataLabels dataLabels();
}
