/*
 * Declares series data label settings, an enabled flag and a format string, each returning the
 * labels object.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HcSeriesDataLabels extends GenericHcObject
{
    @NotNull HcSeriesDataLabels enabled(boolean val);
    @NotNull HcSeriesDataLabels format(@Nullable String val);
}
