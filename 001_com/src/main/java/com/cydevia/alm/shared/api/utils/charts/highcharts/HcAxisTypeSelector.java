/*
 * Chooses one of four axis types; each choice returns HcAxis, so chaining goes on.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts;

import org.jetbrains.annotations.NotNull;

public interface HcAxisTypeSelector
{
    @NotNull HcAxis linear();
    @NotNull HcAxis logarithmic();
    @NotNull HcAxis datetime();
    @NotNull HcAxis category();
}
