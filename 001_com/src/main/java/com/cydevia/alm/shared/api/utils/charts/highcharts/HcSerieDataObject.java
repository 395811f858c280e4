/*
 * Declares one data point; the name, color, x, y and sliced setters return the point for chaining.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HcSerieDataObject extends GenericHcObject
{
    @NotNull HcSerieDataObject name(@Nullable String val);
    @NotNull HcSerieDataObject color(@Nullable String val);
    /**
     * x and y are overloaded for Date and Number, so the static type of the argument picks the
     * overload.
     */
    @NotNull HcSerieDataObject x(@NotNull Date val);
    @NotNull HcSerieDataObject x(@NotNull Number val);
    @NotNull HcSerieDataObject y(@NotNull Date val);
    @NotNull HcSerieDataObject y(@NotNull Number val);
    @NotNull HcSerieDataObject sliced(boolean val);
}
