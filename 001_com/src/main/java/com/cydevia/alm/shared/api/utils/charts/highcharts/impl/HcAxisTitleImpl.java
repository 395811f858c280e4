/*
 * Builds an axis title object with a single text attribute that the factory wraps as a string; the
 * setter returns this so calls can be chained.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts.impl;

import com.cydevia.alm.shared.api.utils.charts.highcharts.HcAxisTitle;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HcAxisTitleImpl extends HcObjectBuilderImpl implements HcAxisTitle {

    public HcAxisTitleImpl(@NotNull JavaScriptFactory factory) {
        super(factory);
    }

    @NotNull
    @Override
    public HcAxisTitle text(@Nullable String value) {
        addAttribute("text", factory.string(value));
        return this;
    }

}
