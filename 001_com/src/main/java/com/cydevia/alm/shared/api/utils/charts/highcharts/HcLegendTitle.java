package com.cydevia.alm.shared.api.utils.charts.highcharts;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Unlike HcLegend, this does not extend GenericHcObject, so it has no raw attributes.
 */
public interface HcLegendTitle
{
    @NotNull HcLegendTitle text(@Nullable String val);
}
