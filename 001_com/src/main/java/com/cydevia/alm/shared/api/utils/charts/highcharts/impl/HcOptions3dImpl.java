/*
 * Collects three numeric 3D settings, alpha, beta and depth, as number attributes through the
 * factory. Each setter returns this builder for chaining, and a repeated call overwrites the
 * earlier value under the same key.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts.impl;

import com.cydevia.alm.shared.api.utils.charts.highcharts.HcOptions3d;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HcOptions3dImpl extends HcObjectBuilderImpl implements HcOptions3d {

	public HcOptions3dImpl(@NotNull JavaScriptFactory factory) {
		super(factory);
	}

	@Override
	@NotNull
	public HcOptions3d alpha(@Nullable Number value) {
		addAttribute("alpha", factory.number(value));
		return this;
	}

	@Override
	@NotNull
	public HcOptions3d beta(@Nullable Number value) {
		addAttribute("beta", factory.number(value));
		return this;
	}

	@Override
	@NotNull
	public HcOptions3d depth(@Nullable Number value) {
		addAttribute("depth", factory.number(value));
		return this;
	}

}
