/*
 * Sets a serie's chart type to one of four lower-case names, line, area, pie or column, via the
 * inherited setValue; HcSerieImpl registers it under the "type" key.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts.impl;

import com.cydevia.alm.shared.api.utils.charts.highcharts.HcTypeSelector;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptFactory;

import javax.validation.constraints.NotNull;

/**
 * Attribute selector to set serie type.
 */
public class HcTypeSelectorImpl extends AbstractSelectorImpl implements HcTypeSelector {

	public HcTypeSelectorImpl(@NotNull JavaScriptFactory factory) {
		super(factory);
	}

	@Override
	public void line() {
		setValue("line");
	}

	@Override
	public void area() {
		setValue("area");
	}

	@Override
	public void pie() {
		setValue("pie");
	}

	@Override
	public void column() {
		setValue("column");
	}

}
