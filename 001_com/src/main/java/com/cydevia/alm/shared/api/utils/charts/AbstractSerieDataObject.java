/*
 * Shared contract for chart data points: a colour setter plus access to the underlying
 * HcSerieDataObject.
 */
package com.cydevia.alm.shared.api.utils.charts;

import com.cydevia.alm.shared.api.utils.charts.highcharts.HcSerieDataObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * T is the implementing type, so color() returns the concrete subtype for chaining.
 */
public interface AbstractSerieDataObject<T extends AbstractSerieDataObject> {

    @NotNull
    T color(@Nullable String color);
    
    @NotNull
    HcSerieDataObject getDataObject();
    
}
