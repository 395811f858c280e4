/*
 * Pie-chart rendering. The constructor reads the data-label and zero-value flags. buildChart
 * switches the builder to pie mode and lets the subclass add the data. It then sets a tooltip
 * showing only the bold y value and turns data labels on or off.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.shared.api.model.rp.parameter.BooleanParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.charts.PieChartBuilder;
import com.cydevia.alm.shared.api.utils.charts.CydeviaChartBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;

import org.jetbrains.annotations.NotNull;

abstract public class AbstractPieChartWidgetRenderer extends AbstractChartWidgetRenderer {

    private final boolean showDataLabels;
    /**
     * Protected so that subclasses can decide whether to add zero-valued slices; this class itself
     * does not read it.
     */
    protected final boolean showZeroValues;

    public AbstractPieChartWidgetRenderer(RichPageWidgetRenderingContext context) {
        super(context);

        this.showDataLabels = ((BooleanParameter)context.parameter(AbstractPieChartWidgetImpl.showDataLabels)).value();
        this.showZeroValues = ((BooleanParameter)context.parameter(AbstractPieChartWidgetImpl.showZeroValues)).value();
    }

    @Override
    protected void buildChart(@NotNull HtmlFragmentBuilder result, @NotNull CydeviaChartBuilder chartBuilder) {
        final PieChartBuilder pieChartBuilder = chartBuilder.pie();
        // Calls the abstract overload, through which the subclass adds its series to the pie
        // builder.
        buildChart(pieChartBuilder);

    	// The point format shows only the slice's y value, in bold.
    	chartBuilder.build().plotOptions().pie().addRawAttribute("tooltip", "{pointFormat: '<b>{point.y}</b>'}");
        chartBuilder.build().plotOptions().pie().dataLabels().enabled(showDataLabels);
    }

    abstract protected void buildChart(@NotNull PieChartBuilder pieChartBuilder);

}
