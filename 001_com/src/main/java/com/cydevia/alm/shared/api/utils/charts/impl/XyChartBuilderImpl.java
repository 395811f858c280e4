/*
 * Sets up an x/y chart. The constructor titles the y axis with a localized string, and the zoom
 * methods toggle x and y zoom on the chart. Each serie call adds a serie with the next default
 * color.
 */
package com.cydevia.alm.shared.api.utils.charts.impl;

import com.cydevia.alm.shared.api.utils.charts.XyChartBuilder;
import com.cydevia.alm.shared.api.utils.charts.XySerieBuilder;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HighchartBuilder;

import org.jetbrains.annotations.NotNull;

public class XyChartBuilderImpl extends AbstractCydeviaChartBuilder implements XyChartBuilder {

    /**
     * Next color index; the post-increment gives the first serie 0 and the second 1.
     */
    private int index = 0;

    public XyChartBuilderImpl(@NotNull final HighchartBuilder builder) {
        super(builder);

        builder.yAxis().title().text(builder.context().localization().getString("cydeviaChartBuilder.yAxis.title"));
    }

    @Override
    @NotNull
    public XyChartBuilder zoomX(boolean value) {
        builder.chart().zoomType().x(value);
        return this;
    }

    @Override
    @NotNull
    public XyChartBuilder zoomY(boolean value) {
        builder.chart().zoomType().y(value);
        return this;
    }

    @Override
    @NotNull
    public XySerieBuilder serie(@NotNull String name) {
        return new XySerieBuilderImpl(this.builder, name, CydeviaChartBuilderImpl.getDefaultColor(this.index++));
    }

}
