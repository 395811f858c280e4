/*
 * Declares legend settings as setters that return HcLegend so calls chain; only title() leaves the
 * chain, returning an HcLegendTitle whose text setter returns the title rather than the legend.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HcLegend extends GenericHcObject
{
    /**
     * Alignment here takes a free string, while HcTitle uses HcHorizontalAlignmentSelector
     * instead.
     */
    @NotNull HcLegend align(@Nullable String val);
    @NotNull HcLegend backgroundColor(@Nullable String val);
    @NotNull HcLegend borderColor(@Nullable String val);
    @NotNull HcLegend borderRadius(@Nullable Number val);
    @NotNull HcLegend borderWidth(@Nullable Number val);
    @NotNull HcLegend enabled(boolean val);
    @NotNull HcLegend floating(boolean val);
    @NotNull HcLegend itemDistance(@Nullable Number val);
    @NotNull HcLegend itemHiddenStyle(@NotNull String val);
    @NotNull HcLegend itemHoverStyle(@NotNull String val);
    @NotNull HcLegend itemMarginBottom(@Nullable Number val);
    @NotNull HcLegend itemMarginTop(@Nullable Number val);
    @NotNull HcLegend itemStyle(@NotNull String val);
    @NotNull HcLegend itemWidth(@Nullable Number val);
    @NotNull HcLegend labelFormat(@Nullable String val);
    @NotNull HcLegend layout(@Nullable String val);
    @NotNull HcLegend margin(@Nullable Number val);
    @NotNull HcLegend maxHeight(@Nullable Number val);
    @NotNull HcLegend padding(@Nullable Number val);
    @NotNull HcLegend reversed(boolean val);
    @NotNull HcLegend rtl(boolean val);
    @NotNull HcLegend symbolHeight(@Nullable Number val);
    @NotNull HcLegend symbolPadding(@Nullable Number val);
    @NotNull HcLegend symbolRadius(@Nullable Number val);
    @NotNull HcLegend symbolWidth(@Nullable Number val);
    /**
     * Returns HcLegendTitle, and its setter returns the title, so set legend fields before calling
     * title() in one chain.
     */
    @NotNull HcLegendTitle title();
    @NotNull HcLegend useHTML(boolean val);
    @NotNull HcLegend verticalAlign(@Nullable String val);
    @NotNull HcLegend width(@Nullable Number val);
    /**
     * The x and y offsets take Number, so both Integer and Double values fit.
     */
    @NotNull HcLegend x(@Nullable Number val);
    @NotNull HcLegend y(@Nullable Number val);
}
