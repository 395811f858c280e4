/*
 * Declares chart-level settings; the value setters return HcChart for chaining, while options3d,
 * type and zoomType return sub-builders.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HcChart extends GenericHcObject
{
    @NotNull HcChart alignTicks(boolean val);
    @NotNull HcChart backgroundColor(@Nullable String val);
    @NotNull HcChart borderColor(@Nullable String val);
    @NotNull HcChart renderTo(@Nullable String val);
    @NotNull HcChart height(@Nullable Number val);
    @NotNull HcChart width(@Nullable Number val);

    @NotNull HcOptions3d options3d();
    /**
     * HcTypeSelector methods return void, so choosing a chart type ends the call chain.
     */
    @NotNull HcTypeSelector type();
    @NotNull HcZoomType zoomType();
}
