/*
 * Declares tooltip background color and formatter setters that chain; its NotNull is the javax
 * validation annotation.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

public interface HcTooltip extends GenericHcObject
{
    @NotNull HcTooltip backgroundColor(@Nullable String val);
    @NotNull HcTooltip formatter(@Nullable String val);
}
