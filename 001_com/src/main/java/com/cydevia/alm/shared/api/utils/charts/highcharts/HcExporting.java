/*
 * Declares export settings, an enabled flag and a URL, each returning HcExporting for chaining.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HcExporting extends GenericHcObject
{
    @NotNull HcExporting enabled(boolean val);
    @NotNull HcExporting url(@Nullable String val);
}
