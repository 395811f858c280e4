/*
 * Builds the legend title object with one text attribute that the factory wraps as a string, and
 * returns this so calls can chain; it matches the axis title builder.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts.impl;

import com.cydevia.alm.shared.api.utils.charts.highcharts.HcLegendTitle;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HcLegendTitleImpl extends HcObjectBuilderImpl implements HcLegendTitle {

    public HcLegendTitleImpl(@NotNull JavaScriptFactory factory) {
        super(factory);
    }

    @Override
    @NotNull
    public HcLegendTitle text(@Nullable String value) {
        addAttribute("text", factory.string(value));
        return this;
    }

}
