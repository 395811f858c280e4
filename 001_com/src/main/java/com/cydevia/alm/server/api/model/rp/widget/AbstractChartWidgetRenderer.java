/*
 * Shared rendering for charts. The constructor reads the title and then the advanced height and
 * width, stopping at the first sizing error it reports. render sets the title and integer-only y
 * axis ticks, then lets the subclass fill the chart through buildChart. After that it applies a
 * relative width for percentages and renders at the computed pixel size.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.shared.api.model.rp.parameter.StringParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetCommonContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.charts.CydeviaChartBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;

abstract public class AbstractChartWidgetRenderer extends AbstractChartWidgetWithDimensionRenderer {

    private final String title;

    public AbstractChartWidgetRenderer(@NotNull final RichPageWidgetCommonContext context){
        super(context, AbstractChartWidgetImpl.heightParameter, AbstractChartWidgetImpl.widthParameter);

        final StringParameter titleParam = (StringParameter) context.parameter(AbstractChartWidgetImpl.titleParameter);
        // The raw title is passed through StringUtils.getNullOrNotEmpty before it is stored and
        // handed to the chart builder.
        this.title = StringUtils.getNullOrNotEmpty(titleParam.value());

        // readHeight returns true when it has reported a warning. Returning at that point leaves
        // width unread, so only the first sizing problem is shown, and
        // AbstractWidgetRenderer.render shows that warning instead of the chart.
        if(this.readHeight()) {
            return;
        }

        if(this.readWidth()){
            return;
        }

    }

    @Override
    protected void render(@NotNull final HtmlFragmentBuilder result) {
        final CydeviaChartBuilder chartBuilder = context.createChartBuilder();
        chartBuilder.title(title);

        // allowDecimals false keeps the y axis ticks on whole numbers.
        chartBuilder.build().yAxis().addRawAttribute("allowDecimals", "false");
        buildChart(result, chartBuilder);

        // Set after buildChart; only a percentage width yields a value here, for example 40 for
        // "40%".
        final Double relativeWidth = this.getRelativeWidth();
        if(relativeWidth!=null){
            chartBuilder.build().useRelativeWidth(relativeWidth);
        }

        // Sizes are truncated to int: with no user sizes and a column width of 500, width is 500
        // and height is 500 * 0.618 = 309.0, giving 309.
        chartBuilder.build().render(result, this.getHeight().intValue(), this.getWidth().intValue());
    }

    abstract protected void buildChart(@NotNull HtmlFragmentBuilder result, @NotNull CydeviaChartBuilder chartBuilder);

    @NotNull
    protected SharedLocalization localization() {
        return context.localization();
    }
}
