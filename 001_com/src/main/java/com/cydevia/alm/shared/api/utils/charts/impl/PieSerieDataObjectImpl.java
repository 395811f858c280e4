/*
 * Pie slice wrapper that adds the sliced flag to the color setter inherited from
 * AbstractSerieDataObjectImpl; both write into the wrapped data point and return this for
 * chaining.
 */
package com.cydevia.alm.shared.api.utils.charts.impl;

import com.cydevia.alm.shared.api.utils.charts.PieSerieDataObject;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcSerieDataObject;

import org.jetbrains.annotations.NotNull;

public class PieSerieDataObjectImpl extends AbstractSerieDataObjectImpl<PieSerieDataObject> implements PieSerieDataObject {

    public PieSerieDataObjectImpl(@NotNull final HcSerieDataObject dataObject) {
        super(dataObject);
    }

    @Override
    @NotNull
    public PieSerieDataObject sliced(boolean value) {
        this.getDataObject().sliced(value);
        return this;
    }

}
