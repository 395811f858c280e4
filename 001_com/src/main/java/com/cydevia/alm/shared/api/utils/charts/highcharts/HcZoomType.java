/*
 * Toggles zooming per axis; both setters return HcZoomType for chaining.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts;

import org.jetbrains.annotations.NotNull;

public interface HcZoomType
{
    @NotNull HcZoomType x(boolean val);
    @NotNull HcZoomType y(boolean val);
}
