/*
 * Configures one chart axis by recording named attributes through the inherited
 * HcObjectBuilderImpl methods, with each setter returning this for chaining. type() and title()
 * hand back sub-builders instead: the type selector returns to this axis once a type is picked,
 * and the title builder is registered under the title key.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts.impl;

import com.cydevia.alm.shared.api.utils.charts.highcharts.HcAxis;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcAxisTitle;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcAxisTypeSelector;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptArray;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptAttributeValue;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HcAxisImpl extends HcObjectBuilderImpl implements HcAxis  {

    public HcAxisImpl(@NotNull JavaScriptFactory factory) {
        super(factory);
    }

    @NotNull
    @Override
    public HcAxisTypeSelector type() {
        // The selector is given this axis so each of its choices returns here, which lets a chain
        // continue, e.g. axis.type().datetime().gridLineWidth(0).
        return addSelector("type", new HcAxisTypeSelectorImpl(factory, this));
    }

    @NotNull
    @Override
    public HcAxis categories(@Nullable Iterable<String> value) {
        JavaScriptAttributeValue v;
        // A null list is written as an explicit null literal rather than left out; an empty
        // iterable gives an empty array.
        if (value != null) {
            JavaScriptArray list = factory.array();
            for (String str : value) {
                list.add(factory.string(str));
            }
            v = list;
        } else {
            v = factory.nullLiteral();
        }
        addAttribute("categories", v);
        return this;
    }

    @NotNull
    @Override
    public HcAxis minTickInterval(@Nullable Number value) {
        addAttribute("minTickInterval", factory.number(value));
        return this;
    }

    @NotNull
    @Override
    public HcAxis maxPadding(@Nullable Number value) {
        addAttribute("maxPadding", factory.number(value));
        return this;
    }

    @NotNull
    @Override
    public HcAxis gridLineWidth(@Nullable Number value) {
        addAttribute("gridLineWidth", factory.number(value));
        return this;
    }

    @NotNull
    @Override
    public HcAxisTitle title() {
        // Returns the child builder, not this axis, so the next chained call sets the title's
        // text.
        return addChild("title", new HcAxisTitleImpl(factory));
    }

}
