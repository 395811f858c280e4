/*
 * Picks the drawing type of one x/y serie and returns the serie builder it came from. This lets a
 * chain such as serie(...).type().line() carry on with that serie.
 */
package com.cydevia.alm.shared.api.utils.charts.impl;

import com.cydevia.alm.shared.api.utils.charts.XyChartTypeSelector;
import com.cydevia.alm.shared.api.utils.charts.XySerieBuilder;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcTypeSelector;

import javax.validation.constraints.NotNull;

public class XyChartTypeSelectorImpl implements XyChartTypeSelector {

    @NotNull
    private final HcTypeSelector typeSelector;

    /**
     * The serie builder that created this selector; both type methods return it rather than the
     * selector.
     */
    @NotNull
    private final XySerieBuilderImpl parent;

    public XyChartTypeSelectorImpl(@NotNull final XySerieBuilderImpl parent, @NotNull final HcTypeSelector typeSelector) {
        this.parent = parent;
        this.typeSelector = typeSelector;
    }

    @NotNull
    @Override
    public XySerieBuilder line() {
        this.typeSelector.line();
        return this.parent;
    }

    @NotNull
    @Override
    public XySerieBuilder area() {
        this.typeSelector.area();
        return this.parent;
    }

}
