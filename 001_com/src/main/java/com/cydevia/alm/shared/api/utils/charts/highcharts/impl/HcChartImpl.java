/*
 * Configures the top-level chart options object. Each scalar setter records one attribute through
 * the inherited HcObjectBuilderImpl methods and returns this, while type and zoomType return
 * selectors and options3d returns a nested child builder registered under its own key.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts.impl;

import com.cydevia.alm.shared.api.utils.charts.highcharts.HcChart;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcOptions3d;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcTypeSelector;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcZoomType;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HcChartImpl extends HcObjectBuilderImpl implements HcChart {

    public HcChartImpl(@NotNull JavaScriptFactory factory) {
        super(factory);
    }

    @Override
    @NotNull
    public HcChart alignTicks(boolean value) {
        // Because it takes a primitive boolean, alignTicks is always written as true or false,
        // unlike the Number and String setters, which accept null.
        addAttribute("alignTicks", factory.bool(value));
        return this;
    }

    @Override
    @NotNull
    public HcChart backgroundColor(@Nullable String value) {
        addAttribute("backgroundColor", factory.string(value));
        return this;
    }

    @Override
    @NotNull
    public HcChart borderColor(@Nullable String value) {
        addAttribute("borderColor", factory.string(value));
        return this;
    }

    @Override
    @NotNull
    public HcTypeSelector type() {
        // The selector is built with only the factory, so what its choices return is decided by
        // HcTypeSelectorImpl.
        return addSelector("type", new HcTypeSelectorImpl(factory));
    }

    @Override
    @NotNull
    public HcZoomType zoomType() {
        return addSelector("zoomType", new HcZoomTypeImpl(factory));
    }

    @Override
    @NotNull
    public HcOptions3d options3d() {
        // Returns the nested builder rather than this chart, so the following calls in a chain
        // configure options3d.
        return addChild("options3d", new HcOptions3dImpl(factory));
    }

    @Override
    @NotNull
    public HcChart height(@Nullable Number value) {
        addAttribute("height", factory.number(value));
        return this;
    }

    @Override
    @NotNull
    public HcChart width(@Nullable Number value) {
        addAttribute("width", factory.number(value));
        return this;
    }

    @Override
    @NotNull
    public HcChart renderTo(@Nullable String value) {
        addAttribute("renderTo", factory.string(value));
        return this;
    }

}
