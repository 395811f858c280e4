/*
 * Data label settings under the series plot options: an enabled flag stored as a bool and a format
 * stored as a string attribute, each setter returning this builder for chaining.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts.impl;

import com.cydevia.alm.shared.api.utils.charts.highcharts.HcSeriesDataLabels;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HcSeriesDataLabelsImpl extends HcObjectBuilderImpl implements HcSeriesDataLabels {

	public HcSeriesDataLabelsImpl(@NotNull JavaScriptFactory factory) {
		super(factory);
	}

	@NotNull
	@Override
	public HcSeriesDataLabels enabled(boolean value) {
		addAttribute("enabled", factory.bool(value));
		return this;
	}

	@NotNull
	@Override
	public HcSeriesDataLabels format(@Nullable String value) {
		addAttribute("format", factory.string(value));
		return this;
	}

}
