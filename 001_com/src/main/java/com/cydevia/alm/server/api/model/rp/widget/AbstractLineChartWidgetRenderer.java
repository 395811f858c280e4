/*
 * Helpers for line-chart renderers. One sets year-month-day date formats on the x axis labels and
 * the tooltip. The other checks the number of lines times points against a configured limit and
 * reports a warning when the limit is exceeded.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.charts.CydeviaChartBuilder;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcTooltip;

import org.jetbrains.annotations.NotNull;

abstract public class AbstractLineChartWidgetRenderer extends AbstractChartWidgetRenderer {

    public AbstractLineChartWidgetRenderer(@NotNull final RichPageWidgetRenderingContext context){
        super(context);
    }

    @NotNull
    protected HcTooltip appendDateFormat(@NotNull CydeviaChartBuilder chartBuilder) {
        // Each granularity from day to year uses the same pattern, so the label format stays the
        // same whatever time span the axis covers.
        chartBuilder.build().xAxis().addRawAttribute("dateTimeLabelFormats", "{day:'%Y-%m-%d',week:'%Y-%m-%d',month:'%Y-%m-%d',year:'%Y-%m-%d'}");
        final HcTooltip tooltip = chartBuilder.build().tooltip();
        // The tooltip is returned so that callers can add more attributes to it.
        tooltip.addRawAttribute("xDateFormat", "'%Y-%m-%d'");
        return tooltip;
    }

    protected boolean reportAboutTooManyPoints(int countOfLines, int countOfPoints){
        InternalReadOnlyTransaction transaction = (InternalReadOnlyTransaction) this.context.transaction();
        // Read from the server configuration, with 1000 used when the property is not set.
        int maxPoints =  transaction.context().config().getInt("com.cydevia.richPages.maxNumberOfPointInLineChart", 1000);

        // Example: 5 lines of 300 points gives 1500 > 1000, so the warning is filled with 1500, 5,
        // 300 and 1000, and true is returned so the caller can skip building the chart.
        if(countOfLines * countOfPoints > maxPoints){
            reportWarning(this.localization.getString("richpages.widget.lineChart.warning.tooManyPoint", String.valueOf(countOfLines * countOfPoints), String.valueOf(countOfLines), String.valueOf(countOfPoints), String.valueOf(maxPoints)));
            return true;
        }

        return false;
    }

}
