/*
 * add() returns a data point builder to fill in.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts;

import javax.validation.constraints.NotNull;

public interface HcSerieData
{
    @NotNull HcSerieDataObject add();
}
