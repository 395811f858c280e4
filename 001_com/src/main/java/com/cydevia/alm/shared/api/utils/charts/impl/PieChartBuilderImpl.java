/*
 * Builds a pie chart with a single serie. The constructor sets the chart type to pie and creates
 * that serie. Each addValue appends a named slice with the next default color and returns a
 * wrapper for further slice settings.
 */
package com.cydevia.alm.shared.api.utils.charts.impl;

import com.cydevia.alm.shared.api.utils.charts.PieChartBuilder;
import com.cydevia.alm.shared.api.utils.charts.PieSerieDataObject;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcSerie;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcSerieDataObject;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HighchartBuilder;

import org.jetbrains.annotations.NotNull;

public class PieChartBuilderImpl extends AbstractCydeviaChartBuilder implements PieChartBuilder {

    /**
     * Slice counter used to pick colors; the first slice uses index 0, the second 1.
     */
    private int index = 0;

    @NotNull
    private final HcSerie serie;

    public PieChartBuilderImpl(@NotNull HighchartBuilder builder) {
        super(builder);

        builder.chart().type().pie();

        this.serie = builder.series().add();
    }

    @NotNull
    @Override
    public PieChartBuilder name(@NotNull String name) {
        this.serie.name(name);
        return this;
    }

    @NotNull
    @Override
    public PieSerieDataObject addValue(@NotNull String name, @NotNull Number value) {
        // The returned wrapper holds this same data point, so its later color or sliced calls
        // change the slice already added.
        final HcSerieDataObject dataObject = this.serie.data().add().name(name).y(value).color(CydeviaChartBuilderImpl.getDefaultColor(this.index++));
        return new PieSerieDataObjectImpl(dataObject);
    }

}
