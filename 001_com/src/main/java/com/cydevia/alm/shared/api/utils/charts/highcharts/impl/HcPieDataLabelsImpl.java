/*
 * Holds one boolean enabled flag for pie data labels, stored as a factory bool attribute; the
 * builder is reached through the pie plot options' dataLabels() child.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts.impl;

import com.cydevia.alm.shared.api.utils.charts.highcharts.HcPieDataLabels;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptFactory;

import org.jetbrains.annotations.NotNull;

public class HcPieDataLabelsImpl extends HcObjectBuilderImpl implements HcPieDataLabels {

	public HcPieDataLabelsImpl(@NotNull JavaScriptFactory factory) {
		super(factory);
	}

	@NotNull
	@Override
	public HcPieDataLabels enabled(boolean value) {
		addAttribute("enabled", factory.bool(value));
		return this;
	}
}
