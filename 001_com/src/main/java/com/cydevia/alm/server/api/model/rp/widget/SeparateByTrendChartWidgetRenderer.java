/*
 * Draws one line per separate-by category over the points of a time axis, each value being the
 * category's item count at that point's revision. The constructor resolves the time axis, data set
 * and categories and stops at the first blocking warning. buildChart then builds a zoomable
 * date-based XY chart and appends the date format.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.shared.api.model.rp.parameter.DataSetParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.SeparateByCategory;
import com.cydevia.alm.shared.api.model.rp.parameter.SeparateByParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.TimeAxisParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.TimeAxisPoint;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.charts.CydeviaChartBuilder;
import com.cydevia.alm.shared.api.utils.charts.XyChartBuilder;
import com.cydevia.alm.shared.api.utils.charts.XySerieValuesBuilder;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class SeparateByTrendChartWidgetRenderer extends AbstractLineChartWidgetRenderer {

    @NotNull
    private final DataSetParameter dataSetParameter;

    @NotNull
    private final ImmutableStrictList<SeparateByCategory> categories;

    @NotNull
    private final ImmutableStrictList<TimeAxisPoint> points;

    public SeparateByTrendChartWidgetRenderer(@NotNull RichPageWidgetRenderingContext context) {
        super(context);

        // All three final fields are assigned before the first early return, because Java requires
        // each of them to be set on every path out of the constructor.
        TimeAxisParameter timeAxisParameter = context.parameter(SeparateByTrendChartWidget.timeAxisParameter);
        this.dataSetParameter = context.parameter(SeparateByPieChartWidget.dataSetParameterId);
        SeparateByParameter separateByParameter = dataSetParameter.get(SeparateByPieChartWidget.separateByParameterId);
        this.points = timeAxisParameter.points();
        this.categories = separateByParameter.categories();
        // Empty time points are checked first and stop further checks, so no category warning is
        // added on top of this one.
        if (points.isEmpty()) {
            reportWarning(localization.getString(
                    "richpages.widget.separateByTrendChart.warning.emptyTimePoints")); //$NON-NLS-1$
            return;
        }
        if (separateByParameter.isSelected()) {
            if (categories.isEmpty()) {
                reportWarning(localization.getString(
                        "richpages.widget.separateByTrendChart.warning.emptyCategories")); //$NON-NLS-1$
                return;
            }
            // With categories selected, the size check gets the series count and the points per
            // series; a true result ends the constructor.
            if (reportAboutTooManyPoints(categories.size(), points.size())) {
                return;
            }
        }
        else {
            reportWarning(localization.getString(
                    "richpages.widget.separateByTrendChart.warning.notDefinedCategories")); //$NON-NLS-1$
        }

    }

    @Override
    protected void buildChart(@NotNull HtmlFragmentBuilder builder, @NotNull CydeviaChartBuilder chartBuilder) {
        XyChartBuilder xyBuilder = chartBuilder.xy().zoomX(true);
        for (SeparateByCategory category: categories){
            String serieName = category.label();
            String color = category.color();
            XySerieValuesBuilder<Date, Number> valuesBuilder = xyBuilder
                    .serie(serieName).type().line().dateToNumber();
            // For 2 categories and 3 points, this builds 2 series of 3 values and queries the data
            // set 6 times, once per category and revision.
            for (TimeAxisPoint timePoint: points) {
                float value = dataSetParameter.getFor().category(category)
                        .revision(timePoint.revision()).size();
                // The category color is set on every point of its series.
                valuesBuilder.add(timePoint.date(), value).color(color);
            }
        }
        appendDateFormat(chartBuilder);
    }

}
