/*
 * Pie plot settings: two boolean setters chain on HcPiePlotOptions, and dataLabels() returns the
 * nested labels object.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts;

import org.jetbrains.annotations.NotNull;

public interface HcPiePlotOptions extends GenericHcObject
{
    @NotNull HcPiePlotOptions animation(boolean val);
    @NotNull HcPieDataLabels dataLabels();
    @NotNull HcPiePlotOptions showInLegend(boolean val);
}
