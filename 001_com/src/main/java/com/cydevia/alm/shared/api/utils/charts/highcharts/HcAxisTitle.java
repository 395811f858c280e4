/*
 * Sets an axis title's text; the setter returns the title for chaining.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HcAxisTitle
{
    @NotNull HcAxisTitle text(@Nullable String val);
}
