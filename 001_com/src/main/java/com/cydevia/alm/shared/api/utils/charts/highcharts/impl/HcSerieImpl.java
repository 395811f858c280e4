/*
 * Configures one serie: name, colors and fillOpacity become attributes, type and dash style are
 * selectors read at build time, and data and marker are nested builders that the base build()
 * turns into child objects.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts.impl;

import com.cydevia.alm.shared.api.utils.charts.highcharts.HcMarker;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcSerie;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcSerieDashType;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcSerieData;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcTypeSelector;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HcSerieImpl extends HcObjectBuilderImpl implements HcSerie {

	public HcSerieImpl(@NotNull JavaScriptFactory factory) {
		super(factory);
	}

	@Override
	@NotNull
	public HcSerie name(@NotNull String value) {
		addAttribute("name", factory.string(value));
		return this;
	}

	@Override
	public HcSerie color(@Nullable String value) {
		addAttribute("color", factory.string(value));
		return this;
	}

	@Override
	@NotNull
	public HcTypeSelector type() {
		// Returns the same type selector on every call, so the last choice made through any
		// reference is the one built.
		return addSelector("type", new HcTypeSelectorImpl(factory));
	}

	@Override
	@NotNull
	public HcSerieData data() {
		// Like marker(), the data builder is created once and then returned again, so separate
		// data() calls all add to the same builder.
		return addChild("data", new HcSerieDataImpl(factory));
	}

	@Override
	@NotNull
	public HcSerie fillColor(@Nullable String value) {
		addAttribute("fillColor", factory.string(value));
		return this;
	}

	@Override
	@NotNull
	public HcSerieDashType dashType() {
		// The selector is stored under "dashStyle", the key that appears in the built object, even
		// though the method is named dashType.
		return addSelector("dashStyle", new HcSerieDashTypeImpl(factory));
	}

	@Override
	@NotNull
	public HcSerie fillOpacity(@Nullable Number value) {
		addAttribute("fillOpacity", factory.number(value));
		return this;
	}

	@Override
	@NotNull
	public HcMarker marker() {
		return addChild("marker", new HcMarkerImpl(factory));
	}

	@Override
	@NotNull
	public HcSerie negativeColor(@Nullable String value) {
		addAttribute("negativeColor", factory.string(value));
		return this;
	}

}
