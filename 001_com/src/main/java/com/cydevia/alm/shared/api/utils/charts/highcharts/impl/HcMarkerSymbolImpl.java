/*
 * Selects one of five fixed marker symbol names; each method hands the literal name to the
 * inherited setValue, and the marker reads it when it builds.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts.impl;

import com.cydevia.alm.shared.api.utils.charts.highcharts.HcMarkerSymbol;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptFactory;

public class HcMarkerSymbolImpl extends AbstractSelectorImpl implements HcMarkerSymbol {

	public HcMarkerSymbolImpl(JavaScriptFactory factory) {
		super(factory);
	}

	@Override
	public void circle() {
		setValue("circle");
	}

	@Override
	public void square() {
		setValue("square");
	}

	@Override
	public void diamond() {
		setValue("diamond");
	}

	@Override
	public void triangle() {
		setValue("triangle");
	}

	@Override
	public void triangleDown() {
		// The camel-case method name maps to a hyphenated value.
		setValue("triangle-down");

	}

}
