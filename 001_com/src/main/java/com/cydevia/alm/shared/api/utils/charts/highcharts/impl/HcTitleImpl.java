/*
 * Configures a chart title: text and the useHTML flag are plain attributes, and align() gives a
 * selector that hands this title back after a choice, as in align().left().text(...).
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts.impl;

import com.cydevia.alm.shared.api.utils.charts.highcharts.HcHorizontalAlignmentSelector;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcTitle;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HcTitleImpl extends HcObjectBuilderImpl implements HcTitle {

	public HcTitleImpl(@NotNull JavaScriptFactory factory) {
		super(factory);
	}

	@NotNull
	@Override
	public HcTitle text(@Nullable String value) {
		addAttribute("text", factory.string(value));
		return this;
	}

	@NotNull
	@Override
	public HcTitle useHTML(boolean value) {
		addAttribute("useHTML", factory.bool(value));
		return this;
	}

	@NotNull
	@Override
	public HcHorizontalAlignmentSelector<HcTitle> align() {
		// The first selector is kept, so later align() calls change the same alignment.
		return addSelector("align", new HcTitleAlignmentSelectorImpl<>(factory, this));
	}

}
