/*
 * XY chart step: toggle zoom per axis with chaining, then open named series.
 */
package com.cydevia.alm.shared.api.utils.charts;

import org.jetbrains.annotations.NotNull;

public interface XyChartBuilder {

    @NotNull
    XyChartBuilder zoomX(boolean isZoomable);
    
    @NotNull
    XyChartBuilder zoomY(boolean isZoomable);
    
    @NotNull
    XySerieBuilder serie(@NotNull String name);
    
}
