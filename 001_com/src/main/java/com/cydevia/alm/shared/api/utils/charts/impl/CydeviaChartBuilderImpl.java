package com.cydevia.alm.shared.api.utils.charts.impl;

import com.cydevia.alm.shared.api.utils.charts.CategoriesChartBuilder;
import com.cydevia.alm.shared.api.utils.charts.CydeviaChartBuilder;
import com.cydevia.alm.shared.api.utils.charts.PieChartBuilder;
import com.cydevia.alm.shared.api.utils.charts.XyChartBuilder;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HighchartBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Simple chart builder on top of a Highcharts builder: a title and one kind of chart (categories,
 * x/y or pie), whose series take the default colours in turn.
 */
public class CydeviaChartBuilderImpl extends AbstractCydeviaChartBuilder implements CydeviaChartBuilder {

    private static final String[] DEFAULT_COLORS = {
        "#1d9bd6", "#e77d72", "#53ccb1", "#aed77e", "#f0b343", "#a57fc4", "#badce5", "#8c8c8c", "#d6a06c", "#6c8cd6"
    };

    public CydeviaChartBuilderImpl(@NotNull HighchartBuilder builder) {
        super(builder);
    }

    /**
     * The colour of the series with the given index; after the last colour the list starts again.
     */
    @NotNull
    public static String getDefaultColor(int index) {
        // Wraps around the ten colours, e.g. index 12 gives "#53ccb1"; Math.abs lets a negative
        // index such as -1 give "#e77d72".
        return DEFAULT_COLORS[Math.abs(index) % DEFAULT_COLORS.length];
    }

    @Override
    @NotNull
    public CydeviaChartBuilder title(@Nullable String title) {
        builder.title().text(title);
        return this;
    }

    @Override
    @NotNull
    public CategoriesChartBuilder categories(@NotNull String... categories) {
        // Every chart kind works on the same Highcharts builder, so the title set here and the
        // object from build() are shared with it.
        return new CategoriesChartBuilderImpl(builder, categories);
    }

    @Override
    @NotNull
    public CategoriesChartBuilder categories(@NotNull Iterable<String> categories) {
        return new CategoriesChartBuilderImpl(builder, categories);
    }

    @Override
    @NotNull
    public XyChartBuilder xy() {
        return new XyChartBuilderImpl(builder);
    }

    @Override
    @NotNull
    public PieChartBuilder pie() {
        return new PieChartBuilderImpl(builder);
    }

    @Override
    @NotNull
    public HighchartBuilder build() {
        // Returns the wrapped builder itself, with everything the chart builders set on it.
        return builder;
    }
}
