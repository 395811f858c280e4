/*
 * Data point wrapper for x/y series; it adds nothing beyond the inherited color setter, which
 * returns XySerieDataObject for chaining.
 */
package com.cydevia.alm.shared.api.utils.charts.impl;

import com.cydevia.alm.shared.api.utils.charts.XySerieDataObject;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcSerieDataObject;

import org.jetbrains.annotations.NotNull;

public class XySerieDataObjectImpl extends AbstractSerieDataObjectImpl<XySerieDataObject> implements XySerieDataObject {

    public XySerieDataObjectImpl(@NotNull final HcSerieDataObject dataObject) {
        super(dataObject);
    }

}
