/*
 * add() returns an HcSerie builder for one chart series.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts;

import org.jetbrains.annotations.NotNull;

public interface HcSeries
{
    @NotNull HcSerie add();
}
