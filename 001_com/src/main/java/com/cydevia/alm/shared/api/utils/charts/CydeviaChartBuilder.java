/*
 * Fluent chart entry point: optionally set a title, then choose categories, xy or pie to get a
 * kind-specific builder. ChartBuilderFactory hands these out for server or client rendering.
 */
package com.cydevia.alm.shared.api.utils.charts;

import com.cydevia.alm.shared.api.utils.charts.highcharts.HighchartBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CydeviaChartBuilder {
    
    @NotNull
    CydeviaChartBuilder title(@Nullable String title);
    
    @NotNull
    CategoriesChartBuilder categories(@NotNull String... categories);
    
    @NotNull
    CategoriesChartBuilder categories(@NotNull Iterable<String> categories);
    
    @NotNull
    XyChartBuilder xy();
    
    @NotNull
    PieChartBuilder pie();
    
    /**
     * Finishes the chain by yielding a HighchartBuilder.
     */
    @NotNull
    HighchartBuilder build();

}
