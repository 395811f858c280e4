/*
 * Fills one category series with numbers, all at once or singly, returning itself for chaining.
 */
package com.cydevia.alm.shared.api.utils.charts;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface CategorySerieBuilder {

    @NotNull
    CategorySerieBuilder values(@NotNull Collection<? extends Number> values);
    
    @NotNull
    CategorySerieBuilder addValue(@NotNull Number value);
    
}
