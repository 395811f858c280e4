/*
 * Generic left, center or right choice; T is the type that each choice returns.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts;

import org.jetbrains.annotations.NotNull;

public interface HcHorizontalAlignmentSelector<T>
{
    @NotNull T left();
    @NotNull T center();
    @NotNull T right();
}
