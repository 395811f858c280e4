/*
 * Configures the legend options object through a fluent API: every setter records one named
 * attribute through the inherited HcObjectBuilderImpl methods and returns this, so calls chain.
 * Values pass through the JavaScript factory according to their kind: strings through
 * factory.string, numbers through factory.number and flags through factory.bool. The exceptions
 * are the three item style setters, which pass the caller's text to addRawAttribute unwrapped.
 * title() is the one member that returns a different builder.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts.impl;

import com.cydevia.alm.shared.api.utils.charts.highcharts.HcLegend;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcLegendTitle;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HcLegendImpl extends HcObjectBuilderImpl implements HcLegend {

    public HcLegendImpl(@NotNull JavaScriptFactory factory) {
        super(factory);
    }

    @Override
    @NotNull
    public HcLegend align(@Nullable String value) {
        // Alignment is taken as free text; nothing here limits it to a fixed set of words.
        addAttribute("align", factory.string(value));
        return this;
    }

    @Override
    @NotNull
    public HcLegend backgroundColor(@Nullable String value) {
        addAttribute("backgroundColor", factory.string(value));
        return this;
    }

    @Override
    @NotNull
    public HcLegend borderColor(@Nullable String value) {
        addAttribute("borderColor", factory.string(value));
        return this;
    }

    @Override
    @NotNull
    public HcLegend borderRadius(@Nullable Number value) {
        // Numeric setters accept any Number subtype, Integer or Double alike, and null is handed
        // to factory.number unchanged.
        addAttribute("borderRadius", factory.number(value));
        return this;
    }

    @Override
    @NotNull
    public HcLegend borderWidth(@Nullable Number value) {
        addAttribute("borderWidth", factory.number(value));
        return this;
    }

    @Override
    @NotNull
    public HcLegend enabled(boolean value) {
        // Primitive boolean, so the flag is always written as true or false.
        addAttribute("enabled", factory.bool(value));
        return this;
    }

    @Override
    @NotNull
    public HcLegend floating(boolean value) {
        addAttribute("floating", factory.bool(value));
        return this;
    }

    @Override
    @NotNull
    public HcLegend itemDistance(@Nullable Number value) {
        addAttribute("itemDistance", factory.number(value));
        return this;
    }

    @Override
    @NotNull
    public HcLegend itemHiddenStyle(@NotNull String value) {
        // Unlike the other setters, this value is not wrapped by the factory; the caller's text
        // goes to addRawAttribute as given and must not be null.
        addRawAttribute("itemHiddenStyle", value);
        return this;
    }

    @Override
    @NotNull
    public HcLegend itemHoverStyle(@NotNull String value) {
        // Takes the same raw path as itemHiddenStyle.
        addRawAttribute("itemHoverStyle", value);
        return this;
    }

    @Override
    @NotNull
    public HcLegend itemMarginBottom(@Nullable Number value) {
        addAttribute("itemMarginBottom", factory.number(value));
        return this;
    }

    @Override
    @NotNull
    public HcLegend itemMarginTop(@Nullable Number value) {
        addAttribute("itemMarginTop", factory.number(value));
        return this;
    }

    @Override
    @NotNull
    public HcLegend itemStyle(@NotNull String value) {
        // Takes the same raw path; the three style setters are the only ones here that skip
        // factory wrapping.
        addRawAttribute("itemStyle", value);
        return this;
    }

    @Override
    @NotNull
    public HcLegend itemWidth(@Nullable Number value) {
        addAttribute("itemWidth", factory.number(value));
        return this;
    }

    @Override
    @NotNull
    public HcLegend labelFormat(@Nullable String value) {
        // The format text is stored as a plain string and is not parsed here.
        addAttribute("labelFormat", factory.string(value));
        return this;
    }

    @Override
    @NotNull
    public HcLegend layout(@Nullable String value) {
        // Layout is a free string, passed through factory.string with no check.
        addAttribute("layout", factory.string(value));
        return this;
    }

    @Override
    @NotNull
    public HcLegend margin(@Nullable Number value) {
        addAttribute("margin", factory.number(value));
        return this;
    }

    @Override
    @NotNull
    public HcLegend maxHeight(@Nullable Number value) {
        addAttribute("maxHeight", factory.number(value));
        return this;
    }

    @Override
    @NotNull
    public HcLegend padding(@Nullable Number value) {
        addAttribute("padding", factory.number(value));
        return this;
    }

    @Override
    @NotNull
    public HcLegend reversed(boolean value) {
        addAttribute("reversed", factory.bool(value));
        return this;
    }

    @Override
    @NotNull
    public HcLegend rtl(boolean value) {
        addAttribute("rtl", factory.bool(value));
        return this;
    }

    @Override
    @NotNull
    public HcLegend symbolHeight(@Nullable Number value) {
        addAttribute("symbolHeight", factory.number(value));
        return this;
    }

    @Override
    @NotNull
    public HcLegend symbolPadding(@Nullable Number value) {
        addAttribute("symbolPadding", factory.number(value));
        return this;
    }

    @Override
    @NotNull
    public HcLegend symbolRadius(@Nullable Number value) {
        addAttribute("symbolRadius", factory.number(value));
        return this;
    }

    @Override
    @NotNull
    public HcLegend symbolWidth(@Nullable Number value) {
        addAttribute("symbolWidth", factory.number(value));
        return this;
    }

    @Override
    @NotNull
    public HcLegendTitle title() {
        // Returns the nested title builder instead of this legend, so the next call in a chain
        // sets the title's text.
        return addChild("title", new HcLegendTitleImpl(factory));
    }

    @Override
    @NotNull
    public HcLegend useHTML(boolean value) {
        addAttribute("useHTML", factory.bool(value));
        return this;
    }

    @Override
    @NotNull
    public HcLegend verticalAlign(@Nullable String value) {
        // Stored as a free string, like align.
        addAttribute("verticalAlign", factory.string(value));
        return this;
    }

    @Override
    @NotNull
    public HcLegend width(@Nullable Number value) {
        // Width is recorded as given; no range check is applied here.
        addAttribute("width", factory.number(value));
        return this;
    }

    @Override
    @NotNull
    public HcLegend x(@Nullable Number value) {
        // x and y take any Number, with null allowed and handed to factory.number unchanged.
        addAttribute("x", factory.number(value));
        return this;
    }

    @Override
    @NotNull
    public HcLegend y(@Nullable Number value) {
        addAttribute("y", factory.number(value));
        return this;
    }

}
