/*
 * Builds the array of data points for one serie.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts.impl;

import com.cydevia.alm.shared.api.utils.charts.highcharts.HcSerieData;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcSerieDataObject;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptFactory;

import org.jetbrains.annotations.NotNull;

/**
 * Builder for data values of serie.
 */
public class HcSerieDataImpl extends HcArrayBuilderImpl implements HcSerieData {

	public HcSerieDataImpl(@NotNull JavaScriptFactory factory) {
		super(factory);
	}

	@Override
	@NotNull
	public HcSerieDataObject add() {
		// Passes a newly created point builder to addChild and returns what addChild gives back,
		// so the caller can fill in name, x, y and the other fields.
		return addChild(new HcSerieDataObjectImpl(factory));
	}

}
