/*
 * Base class that keeps the HighchartBuilder which every chart and serie builder extending it
 * writes its settings into.
 */
package com.cydevia.alm.shared.api.utils.charts.impl;

import com.cydevia.alm.shared.api.utils.charts.highcharts.HighchartBuilder;

import org.jetbrains.annotations.NotNull;

public class AbstractCydeviaChartBuilder {

    @NotNull
    protected final HighchartBuilder builder;

    public AbstractCydeviaChartBuilder(@NotNull final HighchartBuilder builder) {
        this.builder = builder;
    }

}
