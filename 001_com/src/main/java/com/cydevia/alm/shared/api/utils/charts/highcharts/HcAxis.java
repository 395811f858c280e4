/*
 * Declares axis settings; the setters return HcAxis so calls chain, while title() returns a
 * separate title object.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HcAxis extends GenericHcObject
{
    @NotNull HcAxis minTickInterval(@Nullable Number val);
    @NotNull HcAxis maxPadding(@Nullable Number val);
    @NotNull HcAxis gridLineWidth(@Nullable Number val);
    /**
     * Each selector method returns HcAxis, so a call such as type().datetime() continues the axis
     * chain.
     */
    @NotNull HcAxisTypeSelector type();
    @NotNull HcAxis categories(@Nullable Iterable<String> val);
    @NotNull HcAxisTitle title();
}
