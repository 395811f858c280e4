/*
 * Tooltip settings with a background color and a formatter.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts.impl;

import com.cydevia.alm.shared.api.utils.charts.highcharts.HcTooltip;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptFactory;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

public class HcTooltipImpl extends HcObjectBuilderImpl implements HcTooltip {

	public HcTooltipImpl(@NotNull JavaScriptFactory factory) {
		super(factory);
	}

	@NotNull
	@Override
	public HcTooltip backgroundColor(@Nullable String value) {
		addAttribute("backgroundColor", factory.string(value));
		return this;
	}

	@Override
	public HcTooltip formatter(@Nullable String value) {
		// Unlike backgroundColor, the formatter goes through factory.js, the call the base class
		// uses for raw attributes, so the text is meant as JavaScript code rather than a string.
		addAttribute("formatter", factory.js(value));
		return this;
	}
}
