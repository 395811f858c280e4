/*
 * Keeps a chosen horizontal alignment for a title and returns the owning builder from each choice
 * so the fluent chain can go on. The choice becomes a string value only when build() calls
 * getValue().
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts.impl;

import com.cydevia.alm.shared.api.utils.charts.highcharts.HcHorizontalAlignmentSelector;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptAttributeValue;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of horizontal alignment.
 */
public class HcTitleAlignmentSelectorImpl<T> implements AttributeSelector, HcHorizontalAlignmentSelector<T> {

	private static final String left = "left";

	private static final String right = "right";

	private static final String center = "center";

	/**
	 * Starts as center, so a selector that is never set still yields "center" in the built object.
	 */
	private String alignment = center;

	@NotNull
	private final JavaScriptFactory factory;

	@NotNull
	private final T objectBuilder;

	public HcTitleAlignmentSelectorImpl(@NotNull JavaScriptFactory factory, @NotNull T objectBuilder) {
		this.factory = factory;
		this.objectBuilder = objectBuilder;
	}

	@Override
	@NotNull
	public T left() {
		this.alignment = left;

		return objectBuilder;
	}

	@Override
	@NotNull
	public T center() {
		this.alignment = center;

		return objectBuilder;
	}

	@Override
	@NotNull
	public T right() {
		this.alignment = right;

		return objectBuilder;
	}

	@Override
	@Nullable
	public JavaScriptAttributeValue getValue() {
		return factory.string(alignment);
	}

}
