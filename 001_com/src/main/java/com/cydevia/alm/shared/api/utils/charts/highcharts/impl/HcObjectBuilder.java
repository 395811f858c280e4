package com.cydevia.alm.shared.api.utils.charts.highcharts.impl;

import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptAttributeValue;

import org.jetbrains.annotations.NotNull;

/**
 * Anything that can turn itself into a single value placed in the Highcharts configuration.
 */
public interface HcObjectBuilder {

	/**
	 * Builds value from this builder.
	 *
	 * @return value of the configuration object of this builder, in form ready to include to HighCharts configuration.
	 */
	@NotNull
	JavaScriptAttributeValue build();

}
