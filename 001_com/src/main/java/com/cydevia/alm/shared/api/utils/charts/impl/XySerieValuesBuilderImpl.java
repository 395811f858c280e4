/*
 * Appends points to a single serie. Either coordinate may be a Number or a Date, and each is
 * passed to the matching x or y setter of a new data point.
 */
package com.cydevia.alm.shared.api.utils.charts.impl;

import com.cydevia.alm.shared.api.utils.charts.XySerieDataObject;
import com.cydevia.alm.shared.api.utils.charts.XySerieValuesBuilder;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcSerie;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcSerieDataObject;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class XySerieValuesBuilderImpl<X, Y> implements XySerieValuesBuilder<X, Y> {

    @NotNull
    private HcSerie serie;

    public XySerieValuesBuilderImpl(@NotNull HcSerie serie) {
        this.serie = serie;
    }

    /**
     * Any other type throws IllegalArgumentException naming the value; this includes null, because
     * instanceof is false for null.
     */
    private void assertTypes(@NotNull Object value) {
        if (value instanceof Number || value instanceof Date) {
            return;
        }
        throw new IllegalArgumentException("Unexpected type of value: " + value + ". Only Numbers and Dates are supported.");
    }

    @NotNull
    @Override
    public XySerieDataObject add(@NotNull X xValue, @NotNull Y yValue) {
        assertTypes(xValue);
        assertTypes(yValue);

        // Both values are checked before the point is created, so a bad value leaves the serie
        // unchanged. For example, add(someDate, 5) sets x from the Date and y from the Number.
        HcSerieDataObject data = serie.data().add();

        if (xValue instanceof Date) {
            data.x((Date) xValue);
        } else {
            data.x((Number) xValue);
        }

        if (yValue instanceof Date) {
            data.y((Date) yValue);
        } else {
            data.y((Number) yValue);
        }

        return new XySerieDataObjectImpl(data);
    }

}
