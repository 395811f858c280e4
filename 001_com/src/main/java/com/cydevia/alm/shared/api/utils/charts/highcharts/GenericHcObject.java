/*
 * Declares two ways to add an attribute under a code; both return void, so these calls cannot
 * chain.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts;

import org.jetbrains.annotations.NotNull;

public interface GenericHcObject
{
    void addRawAttribute(@NotNull String highchartCode, @NotNull String value);

    void addCustomStringAttribute(@NotNull String highchartCode, @NotNull String value);
}
