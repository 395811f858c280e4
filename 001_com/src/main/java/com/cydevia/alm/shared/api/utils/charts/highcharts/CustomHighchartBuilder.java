/*
 * Narrows the common builder so that the width, options, default options and JavaScript error
 * setters each return CustomHighchartBuilder, which lets calls chain before render.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CustomHighchartBuilder extends CommonHighchartBuilder
{
    @NotNull CustomHighchartBuilder useRelativeWidth(@Nullable Double relativeWidth);

    @NotNull CustomHighchartBuilder options(@NotNull String highchartInitializer);

    @NotNull CustomHighchartBuilder defaultOptions(@NotNull String highchartOverride);

    @NotNull CustomHighchartBuilder checkJavaScriptExceptions(@NotNull String onErrorCode);
}
