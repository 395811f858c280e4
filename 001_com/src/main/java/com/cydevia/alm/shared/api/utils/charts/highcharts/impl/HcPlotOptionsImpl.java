/*
 * Top of the plot options tree: it holds no attributes of its own, only two nested builders,
 * series and pie, each built recursively when build() walks the children map.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts.impl;

import com.cydevia.alm.shared.api.utils.charts.highcharts.HcPiePlotOptions;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcPlotOptions;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcSeriesPlotOptions;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptFactory;

import org.jetbrains.annotations.NotNull;

public class HcPlotOptionsImpl extends HcObjectBuilderImpl implements HcPlotOptions {

	public HcPlotOptionsImpl(@NotNull JavaScriptFactory factory) {
		super(factory);
	}

	@Override
	@NotNull
	public HcSeriesPlotOptions series() {
		// Calling series() again returns the first builder, keeping earlier settings.
		return addChild("series", new HcSeriesPlotOptionsImpl(factory));
	}

	@Override
	@NotNull
	public HcPiePlotOptions pie() {
		return addChild("pie", new HcPiePlotOptionsImpl(factory));
	}
}
