/*
 * Series plot options: an animation flag kept as a bool attribute and a nested dataLabels builder;
 * both end up in the object returned by build().
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts.impl;

import com.cydevia.alm.shared.api.utils.charts.highcharts.HcSeriesDataLabels;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcSeriesPlotOptions;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptFactory;

import org.jetbrains.annotations.NotNull;

public class HcSeriesPlotOptionsImpl extends HcObjectBuilderImpl implements HcSeriesPlotOptions {

	public HcSeriesPlotOptionsImpl(@NotNull JavaScriptFactory factory) {
		super(factory);
	}

	@Override
	@NotNull
	public HcSeriesPlotOptions animation(boolean value) {
		addAttribute("animation", factory.bool(value));
		return this;
	}

	@Override
	@NotNull
	public HcSeriesDataLabels dataLabels() {
		// A second dataLabels() call returns the builder from the first, not a reset one.
		return addChild("dataLabels", new HcSeriesDataLabelsImpl(factory));
	}
}
