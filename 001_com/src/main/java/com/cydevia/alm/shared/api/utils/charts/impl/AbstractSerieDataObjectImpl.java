/*
 * Wraps one data point (HcSerieDataObject) and gives subclasses fluent setters on it. The type
 * parameter T is the subclass's own interface, so chained calls keep returning the concrete type.
 */
package com.cydevia.alm.shared.api.utils.charts.impl;

import com.cydevia.alm.shared.api.utils.charts.AbstractSerieDataObject;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcSerieDataObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractSerieDataObjectImpl<T extends AbstractSerieDataObject> implements AbstractSerieDataObject<T> {

    @NotNull
    private final HcSerieDataObject dataObject;

    public AbstractSerieDataObjectImpl(@NotNull final HcSerieDataObject dataObject) {
        this.dataObject = dataObject;
    }

    @Override
    @NotNull
    public HcSerieDataObject getDataObject() {
        return this.dataObject;
    }

    @Override
    @NotNull
    @SuppressWarnings("unchecked")
    public T color(@Nullable String color) {
        dataObject.color(color);
        return (T) this;
    }

}
