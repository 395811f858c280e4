/*
 * Builds the list of series, where each add() creates a new serie builder, passes it to the
 * inherited addChild and returns the result for configuring that serie.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts.impl;

import com.cydevia.alm.shared.api.utils.charts.highcharts.HcSerie;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcSeries;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptFactory;

import org.jetbrains.annotations.NotNull;

public class HcSeriesImpl extends HcArrayBuilderImpl implements HcSeries {

	public HcSeriesImpl(@NotNull JavaScriptFactory factory) {
		super(factory);
	}

	@Override
	@NotNull
	public HcSerie add() {
		return addChild(new HcSerieImpl(factory));
	}

}
