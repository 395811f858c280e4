/*
 * Adds one named, colored serie to the chart when constructed, then appends y-only points to it
 * from a collection or one at a time. Each method returns the builder itself for chaining.
 */
package com.cydevia.alm.shared.api.utils.charts.impl;

import com.cydevia.alm.shared.api.utils.charts.CategorySerieBuilder;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcSerie;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HighchartBuilder;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class CategorySerieBuilderImpl extends AbstractCydeviaChartBuilder implements CategorySerieBuilder {

    @NotNull
    private final HcSerie serie;

    public CategorySerieBuilderImpl(@NotNull HighchartBuilder builder, @NotNull String name, @NotNull String color) {
        super(builder);
        this.serie = builder.series().add().name(name).color(color);
    }

    @Override
    @NotNull
    public CategorySerieBuilder values(@NotNull Collection<? extends Number> values) {
        // Points are appended in the collection's iteration order and carry no x value; an empty
        // collection adds nothing.
        for (Number value : values) {
            this.serie.data().add().y(value);
        }
        return this;
    }

    @Override
    @NotNull
    public CategorySerieBuilder addValue(@NotNull Number value) {
        this.serie.data().add().y(value);
        return this;
    }

}
