/*
 * Renders the multi data set trend chart as a zoomable line chart, with one line per series and
 * one point per time axis point. The constructor reads the series and points once, warns when the
 * axis has no points and runs the too-many-points check. buildChart then evaluates each series'
 * data set at the revision of every point and plots the resulting item count at that point's date.
 * Tooltips are shared across series only when there are few series.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.shared.api.model.rp.parameter.DataSetParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.MultiParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.StringParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.TimeAxisParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.TimeAxisPoint;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.charts.CydeviaChartBuilder;
import com.cydevia.alm.shared.api.utils.charts.XyChartBuilder;
import com.cydevia.alm.shared.api.utils.charts.XySerieBuilder;
import com.cydevia.alm.shared.api.utils.charts.XySerieValuesBuilder;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcTooltip;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.util.StringUtils;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class MultiDataSetTrendChartWidgetRenderer extends AbstractLineChartWidgetRenderer {

    @NotNull
    private final ImmutableStrictList<DataSetParameter> series;
    @NotNull
    private final ImmutableStrictList<TimeAxisPoint> points;
    
    public MultiDataSetTrendChartWidgetRenderer(@NotNull RichPageWidgetRenderingContext context) {
        super(context);
        
        MultiParameter<DataSetParameter> dataParameter = context.parameter(MultiDataSetTrendChartWidget.dataParameter);
        TimeAxisParameter timeAxisParameter = context.parameter(MultiDataSetTrendChartWidget.timeAxisParameter);

        this.series=dataParameter.get();
        this.points=timeAxisParameter.points();
        
        // An empty axis only warns, so each series would then be added with no values.
        if (points.isEmpty()) {
            reportWarning(localization.getString("richpages.widget.multiDataSetTrendChart.warning.emptyTimePoints"));
        }
        
        // The check gets the series count and the point count, for example 4 series over 30
        // points.
        if (reportAboutTooManyPoints(series.size(), points.size())) {
            return;
        }
    }

    @NotNull
    private String getSerieName(@NotNull DataSetParameter serie) {
        StringParameter name= serie.get(MultiDataSetTrendChartWidget.serieNameParameter);
        // The non-null result lets buildChart test blank names and colors with isEmptyTrimmed.
        return StringUtils.getNotNull(name.value());
    }
    
    @NotNull
    private String getSerieColor(@NotNull DataSetParameter serie) {
        StringParameter name= serie.get(MultiDataSetTrendChartWidget.serieColorParameter);
        return StringUtils.getNotNull(name.value());
    }
    
    @Override
    protected void buildChart(@NotNull HtmlFragmentBuilder builder, @NotNull CydeviaChartBuilder chartBuilder) {
        XyChartBuilder xyBuilder = chartBuilder.xy().zoomX(true);
        
        for (DataSetParameter serie:series) {
            String serieName=getSerieName(serie);
            String serieColor=getSerieColor(serie);
            
            XySerieBuilder serieBuilder = xyBuilder.serie(serieName);
            if (!StringUtils.isEmptyTrimmed(serieColor)) {
                serieBuilder.color(serieColor);
            }
            
            XySerieValuesBuilder<Date, Number> valuesBuilder = serieBuilder.type().line().dateToNumber();
            
            for (TimeAxisPoint timePoint:points) {
                // The y value is the size of the data set's result at the point's revision. A
                // series with 12 items at that revision plots 12 at the point's date.
                float value = serie.getFor().revision(timePoint.revision()).size();
                valuesBuilder.add(timePoint.date(), value);
            }
        }
        
        // appendDateFormat returns the tooltip it configured, which is adjusted below.
        HcTooltip tooltip = appendDateFormat(chartBuilder);
        
        // With up to four series, one shared tooltip lists every series' value at a date, padded
        // by 8. From five series on, each line keeps its own tooltip.
        if (series.size()<5) {
            tooltip.addRawAttribute("shared", "true");
            tooltip.addRawAttribute("style", "{padding: 8}");
        }
    }
    
}
