/*
 * Renders the interval field chart as a zoomable line chart, with one line per series and one
 * point per time axis interval. The constructor reads the series list and intervals from the
 * rendering context and caches each series' field in fieldForSerie. It warns about an empty time
 * axis or a series without an interval field. buildChart then walks the same series and intervals,
 * counting the items each series' data set yields for its field within each interval and plotting
 * that count at the interval's end date. The constructor must have filled fieldForSerie for every
 * series before buildChart runs.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.shared.api.model.rp.parameter.DataSetParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.IntervalField;
import com.cydevia.alm.shared.api.model.rp.parameter.IntervalFieldParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.MultiParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.StringParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.TimeAxisInterval;
import com.cydevia.alm.shared.api.model.rp.parameter.TimeAxisParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.charts.CydeviaChartBuilder;
import com.cydevia.alm.shared.api.utils.charts.XyChartBuilder;
import com.cydevia.alm.shared.api.utils.charts.XySerieBuilder;
import com.cydevia.alm.shared.api.utils.charts.XySerieDataObject;
import com.cydevia.alm.shared.api.utils.charts.XySerieValuesBuilder;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.core.util.ObjectUtils;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IntervalFieldChartWidgetRenderer extends AbstractLineChartWidgetRenderer {

    private final ImmutableStrictList<DataSetParameter> series;
    private final ImmutableStrictList<TimeAxisInterval> intervals;
    /**
     * Keyed by the series parameter object; the constructor fills it in series order and
     * buildChart reads it.
     */
    private final StrictMap<DataSetParameter, IntervalField> fieldForSerie = new StrictMapImpl<DataSetParameter, IntervalField>();
    
    public IntervalFieldChartWidgetRenderer(@NotNull RichPageWidgetRenderingContext context) {
        super(context);
        
        MultiParameter<DataSetParameter> dataParameter = context.parameter(IntervalFieldChartWidget.dataParameter);
        TimeAxisParameter timeAxisParameter = context.parameter(IntervalFieldChartWidget.timeAxisParameter);

        this.series=dataParameter.get();
        this.intervals=timeAxisParameter.intervals();
        
        // An empty axis only produces a warning and construction continues, so buildChart would
        // add series with no points.
        if (intervals.isEmpty()) {
            reportWarning(localization.getString("richpages.widget.intervalFieldChart.warning.emptyTimePoints"));
        }
        
        // One-based position used in warnings; for example, a third series without a name is
        // reported as "3".
        int serieNumber=1;
        for (DataSetParameter serie:series) {
            IntervalField field = getIntervalFieldParameter(serie);
            
            if (field==null) {
                String serieName = getSerieName(serie);
                final String warningMessage;
                if (StringUtils.isEmptyTrimmed(serieName)) {
                    warningMessage=localization.getString("richpages.widget.intervalFieldChart.warning.fieldIsNotDefined", String.valueOf(serieNumber));
                }
                else {
                    warningMessage=localization.getString("richpages.widget.intervalFieldChart.warning.fieldIsNotDefinedForSerie", serieName);
                }
                reportWarning(warningMessage);
                // Stops at the first series lacking a field. Series after it get no fieldForSerie
                // entry, and the too-many-points check below is not run.
                return;
            }
            
            fieldForSerie.put(serie, field);
            
            serieNumber++;
        }
        
        // The check gets the series count and the interval count, for example 3 series over 20
        // intervals.
        if (reportAboutTooManyPoints(series.size(), intervals.size())) {
            return;
        }
    }

    @NotNull
    private String getSerieName(@NotNull DataSetParameter serie) {
        StringParameter name= serie.get(IntervalFieldChartWidget.serieNameParameter);
        // A blank or missing name comes back non-null, so callers can test it with isEmptyTrimmed.
        return StringUtils.getNotNull(name.value());
    }
    
    @NotNull
    private String getSerieColor(@NotNull DataSetParameter serie) {
        StringParameter name= serie.get(IntervalFieldChartWidget.serieColorParameter);
        return StringUtils.getNotNull(name.value());
    }
    
    @Nullable
    private IntervalField getIntervalFieldParameter(@NotNull DataSetParameter serie) {
        IntervalFieldParameter intervalFieldParameter = serie.get(IntervalFieldChartWidget.intervalFieldParameter);
        // Null when the user has not chosen a field; the constructor turns that into a warning.
        return intervalFieldParameter.field();
    }
    
    @Override
    protected void buildChart(@NotNull HtmlFragmentBuilder builder, @NotNull CydeviaChartBuilder chartBuilder) {
        XyChartBuilder xyBuilder = chartBuilder.xy().zoomX(true);
        
        for (DataSetParameter serie:series) {
            String serieName=getSerieName(serie);
            String serieColor=getSerieColor(serie);
            // Relies on the constructor having stored a field for this series; notNull guards the
            // lookup.
            IntervalField field = ObjectUtils.notNull(fieldForSerie.get(serie));
            
            XySerieBuilder serieBuilder = xyBuilder.serie(serieName);
            if (!StringUtils.isEmptyTrimmed(serieColor)) {
                serieBuilder.color(serieColor);
            }
            
            XySerieValuesBuilder<Date, Number> valuesBuilder = serieBuilder.type().line().dateToNumber();
            
            for (TimeAxisInterval interval:intervals) {
                // The plotted value is the number of items the series' data set returns for this
                // field and interval, held as a float for the numeric y axis. For example, 7
                // matching items in an interval become the point (interval end date, 7).
                float value = serie.getFor().interval(field, interval).size();
                XySerieDataObject dataObject=valuesBuilder.add(interval.end().date(), value);
                
                // When the user gave a non-blank color, it is set on each point as well as on the
                // series.
                if (!StringUtils.isEmptyTrimmed(serieColor)) {
                    dataObject.color(serieColor);    
                }
            }
        }
        
        // The date format is appended after all series have been added.
        appendDateFormat(chartBuilder);
    }
    
}
