/*
 * Declares three numeric 3D settings, alpha, beta and depth, each returning HcOptions3d so calls
 * chain.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HcOptions3d extends GenericHcObject
{
    @NotNull HcOptions3d alpha(@Nullable Number val);
    @NotNull HcOptions3d beta(@Nullable Number val);
    @NotNull HcOptions3d depth(@Nullable Number val);
}
