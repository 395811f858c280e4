/*
 * Category chart step; each serie(name) call opens a named series builder.
 */
package com.cydevia.alm.shared.api.utils.charts;

import org.jetbrains.annotations.NotNull;

public interface CategoriesChartBuilder {

    @NotNull
    CategorySerieBuilder serie(@NotNull String serieName);

}
