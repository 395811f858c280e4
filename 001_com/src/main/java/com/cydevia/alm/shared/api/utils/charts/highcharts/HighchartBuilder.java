/*
 * Root builder for a full chart: accessors return the sub-objects for chart, credits, exporting,
 * legend, plot options, series, titles, tooltip and both axes, and the inherited render methods
 * produce the output.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts;

import com.cydevia.alm.shared.api.SharedContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HighchartBuilder extends CommonHighchartBuilder
{
    /**
     * Overridden so that the width call returns HighchartBuilder and chaining continues.
     */
    @NotNull HighchartBuilder useRelativeWidth(@Nullable Double relativeWidth);

    @NotNull HcChart chart();
    @NotNull HcCredits credits();
    @NotNull HcExporting exporting();
    @NotNull HcLegend legend();
    @NotNull HcPlotOptions plotOptions();
    @NotNull HcSeries series();
    @NotNull HcTitle subtitle();
    @NotNull HcTitle title();
    @NotNull HcTooltip tooltip();
    @NotNull HcAxis xAxis();
    @NotNull HcAxis yAxis();
    @NotNull SharedContext context();

    /**
     * Declared with the raw selector type, so its choices return Object unless cast.
     */
    @NotNull HcHorizontalAlignmentSelector horizontalAlignment();
}
