/*
 * Pie plot options: two boolean attributes, animation and showInLegend, plus a nested dataLabels
 * object that the base build() turns into a child JavaScript object.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts.impl;

import com.cydevia.alm.shared.api.utils.charts.highcharts.HcPieDataLabels;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcPiePlotOptions;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptFactory;

import org.jetbrains.annotations.NotNull;

public class HcPiePlotOptionsImpl extends HcObjectBuilderImpl implements HcPiePlotOptions {

	public HcPiePlotOptionsImpl(@NotNull JavaScriptFactory factory) {
		super(factory);
	}

	@Override
	@NotNull
	public HcPiePlotOptions animation(boolean value) {
		addAttribute("animation", factory.bool(value));
		return this;
	}

	@Override
	@NotNull
	public HcPieDataLabels dataLabels() {
		// addChild reuses an existing dataLabels builder, so repeated calls configure one nested
		// object instead of replacing it.
		return addChild("dataLabels", new HcPieDataLabelsImpl(factory));
	}

	@Override
	@NotNull
	public HcPiePlotOptions showInLegend(boolean value) {
		addAttribute("showInLegend", factory.bool(value));
		return this;
	}
}
