/*
 * Declares the width and render calls that the builder interfaces share: useRelativeWidth returns
 * the builder so calls can chain, and render either returns a BasicRenderer or writes into a given
 * HtmlContentBuilder.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts;

import com.cydevia.alm.shared.api.model.BasicRenderer;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CommonHighchartBuilder extends GenericHcObject
{
    @NotNull CommonHighchartBuilder useRelativeWidth(@Nullable Double percent);

    @NotNull BasicRenderer render(@NotNull Integer pixelsWidth, @Nullable Integer pixelsHeight);

    void render(@NotNull HtmlContentBuilder contentBuilder, @NotNull Integer pixelsWidth, @Nullable Integer pixelHeight);
}
