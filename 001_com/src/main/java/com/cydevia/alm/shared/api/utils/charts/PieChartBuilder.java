/*
 * Pie chart step: set a name, then add named slices.
 */
package com.cydevia.alm.shared.api.utils.charts;

import org.jetbrains.annotations.NotNull;

public interface PieChartBuilder {

    @NotNull
    PieChartBuilder name(@NotNull String name);
    
    /**
     * Returns the slice's data object, not this builder.
     */
    @NotNull
    PieSerieDataObject addValue(@NotNull String name, @NotNull Number y);

}
