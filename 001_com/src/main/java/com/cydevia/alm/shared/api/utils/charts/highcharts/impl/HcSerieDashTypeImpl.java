/*
 * Chooses a line dash style for a serie from eleven named patterns, each method passing its fixed
 * PascalCase name to the inherited setValue. HcSerieImpl registers it under the key "dashStyle",
 * not "dashType".
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts.impl;

import com.cydevia.alm.shared.api.utils.charts.highcharts.HcSerieDashType;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptFactory;

public class HcSerieDashTypeImpl extends AbstractSelectorImpl implements HcSerieDashType {

	public HcSerieDashTypeImpl(JavaScriptFactory factory) {
		super(factory);
	}

	@Override
	public void solid() {
		// Values keep their leading capital, unlike the lower-case names used by the marker symbol
		// and type selectors.
		setValue("Solid");
	}

	@Override
	public void shortDash() {
		setValue("ShortDash");
	}

	@Override
	public void shortDot() {
		setValue("ShortDot");
	}

	@Override
	public void shortDashDot() {
		setValue("ShortDashDot");
	}

	@Override
	public void shortDashDotDot() {
		setValue("ShortDashDotDot");
	}

	@Override
	public void dot() {
		setValue("Dot");
	}

	@Override
	public void dash() {
		setValue("Dash");
	}

	@Override
	public void longDash() {
		setValue("LongDash");
	}

	@Override
	public void dashDot() {
		setValue("DashDot");
	}

	@Override
	public void longDashDot() {
		setValue("LongDashDot");
	}

	@Override
	public void longDashDotDot() {
		setValue("LongDashDotDot");
	}

}
