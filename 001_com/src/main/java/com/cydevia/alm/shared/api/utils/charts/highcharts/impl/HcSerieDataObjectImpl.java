/*
 * Describes one data point as an object with name, color, x, y and sliced attributes. The x and y
 * fields each accept either a Date or a Number, converted by the matching factory method.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts.impl;

import com.cydevia.alm.shared.api.utils.charts.highcharts.HcSerieDataObject;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptFactory;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HcSerieDataObjectImpl extends HcObjectBuilderImpl implements HcSerieDataObject {

	public HcSerieDataObjectImpl(@NotNull JavaScriptFactory factory) {
		super(factory);
	}

	@Override
	@NotNull
	public HcSerieDataObject name(@Nullable String name) {
		addAttribute("name", factory.string(name));
		return this;
	}

	@Override
	@NotNull
	public HcSerieDataObject color(@Nullable String name) {
		addAttribute("color", factory.string(name));
		return this;
	}

	@Override
	@NotNull
	public HcSerieDataObject x(@NotNull Date value) {
		// Both x overloads write the same "x" key, so with x(date) then x(5) only the number
		// survives in the built object.
		addAttribute("x", factory.date(value));
		return this;
	}

	@Override
	@NotNull
	public HcSerieDataObject x(@NotNull Number value) {
		addAttribute("x", factory.number(value));
		return this;
	}

	@Override
	@NotNull
	public HcSerieDataObject y(@NotNull Date value) {
		// y follows the same rule: the last of y(Date) or y(Number) wins.
		addAttribute("y", factory.date(value));
		return this;
	}

	@Override
	@NotNull
	public HcSerieDataObject y(@NotNull Number value) {
		addAttribute("y", factory.number(value));
		return this;
	}

	@Override
	@NotNull
	public HcSerieDataObject sliced(boolean value) {
		addAttribute("sliced", factory.bool(value));
		return this;
	}

}
