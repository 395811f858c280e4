/*
 * Sets up a category-axis chart. The constructor switches the x axis to category type and installs
 * the category labels. Each serie call adds a new serie that gets the next default color.
 */
package com.cydevia.alm.shared.api.utils.charts.impl;

import com.cydevia.alm.shared.api.utils.charts.CategoriesChartBuilder;
import com.cydevia.alm.shared.api.utils.charts.CategorySerieBuilder;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HighchartBuilder;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class CategoriesChartBuilderImpl extends AbstractCydeviaChartBuilder implements CategoriesChartBuilder {

    /**
     * Counts the series created so far; the post-increment gives the first serie color index 0,
     * the second 1, and so on.
     */
    private int index = 0;

    public CategoriesChartBuilderImpl(@NotNull final HighchartBuilder builder, @NotNull String... categories) {
        this(builder, Arrays.asList(categories));
    }

    public CategoriesChartBuilderImpl(@NotNull final HighchartBuilder builder, @NotNull Iterable<String> categories) {
        super(builder);
        builder.xAxis().type().category().categories(categories);
    }

    @Override
    @NotNull
    public CategorySerieBuilder serie(@NotNull String name) {
        return new CategorySerieBuilderImpl(this.builder, name, CydeviaChartBuilderImpl.getDefaultColor(this.index++));
    }

}
