/*
 * Configures a point marker: each setter stores one typed attribute under its field name through
 * the factory and returns this builder so calls can chain, while symbol() hands out a selector for
 * the shape. The stored values become a JavaScript object only when build() runs.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts.impl;

import com.cydevia.alm.shared.api.utils.charts.highcharts.HcMarker;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcMarkerSymbol;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HcMarkerImpl extends HcObjectBuilderImpl implements HcMarker {

	public HcMarkerImpl(JavaScriptFactory factory) {
		super(factory);
	}

	@Override
	@NotNull
	public HcMarker enabled(boolean value) {
		// Attributes live in a map keyed by name, so calling enabled twice keeps only the last
		// value.
		addAttribute("enabled", factory.bool(value));
		return this;
	}

	@Override
	@NotNull
	public HcMarker fillColor(@Nullable String value) {
		addAttribute("fillColor", factory.string(value));
		return this;
	}

	@Override
	@NotNull
	public HcMarker height(@Nullable Number value) {
		addAttribute("height", factory.number(value));
		return this;
	}

	@Override
	@NotNull
	public HcMarker lineColor(@Nullable String value) {
		addAttribute("lineColor", factory.string(value));
		return this;
	}

	@Override
	@NotNull
	public HcMarker lineWidth(@Nullable Number value) {
		addAttribute("lineWidth", factory.number(value));
		return this;
	}

	@Override
	@NotNull
	public HcMarker radius(@Nullable Number value) {
		addAttribute("radius", factory.number(value));
		return this;
	}

	@Override
	@NotNull
	public HcMarkerSymbol symbol() {
		// addSelector returns the selector already registered under "symbol" if there is one, so
		// later calls drop their new instance and all callers set the same choice.
		return addSelector("symbol", new HcMarkerSymbolImpl(factory));
	}

	@Override
	@NotNull
	public HcMarker width(@Nullable Number value) {
		addAttribute("width", factory.number(value));
		return this;
	}

}
