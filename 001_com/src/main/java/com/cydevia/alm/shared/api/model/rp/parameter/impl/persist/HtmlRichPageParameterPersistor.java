/*
 * Writes one parameter value into a given HTML element. Scalar values become the element's inner
 * text, an inherit reference becomes a data attribute, and lists or nested parameters pass the
 * same element to a list or child persistor. Every method first calls the shared checker, whose
 * message says a method was already used, so one persistor is meant to record a single value
 * shape.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.persist;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.OnlyOnceChecker;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HtmlRichPageParameterPersistor implements RichPageParameterPersistor {

	public static final String WHITE_SPACE_PRE = "white-space:pre;";
	public static final String INHERIT = "data-inherit";

	@NotNull
	protected final HtmlElement element;
	protected final boolean isWidgetParameter;
	/**
	 * There is one checker per persistor, so the guard spans all value methods together rather
	 * than each method separately.
	 */
	protected final OnlyOnceChecker checker = new OnlyOnceChecker("Some method was already used.");

	public HtmlRichPageParameterPersistor(@NotNull HtmlElement element, boolean isWidgetParameter) {
		this.element = element;
		this.isWidgetParameter = isWidgetParameter;
	}

	@Override
	public void inherited(@NotNull String inheritReportParameter) {
		checker.check();
		element.setAttribute(INHERIT, inheritReportParameter);
	}

	@Override
	public final void string(@Nullable String value) {
		checker.check();
		element.setInnerText(StringUtils.getNotNullTrimmed(value));
	}

	@Override
	public final void formattedString(@Nullable String value) {
		checker.check();
		element.setInnerText(value);
		// CSS white-space:pre keeps the untrimmed value's spaces and line breaks as written,
		// unlike string, which passes the value through getNotNullTrimmed.
		element.setStyle(WHITE_SPACE_PRE);
	}

	@Override
	public final void bool(@Nullable Boolean value) {
		checker.check();
		element.setInnerText(value == null ? "" : value.toString());
	}

	@Override
	public final void integer(@Nullable Integer value) {
		checker.check();
		if (value == null) {
			element.setInnerText("");
		} else {
			element.setInnerText(value + "");
		}
	}

	@Override
	public void dateOnly(@Nullable Date value) {
		checker.check();
		if (value == null) {
			element.setInnerText("");
		} else {
			element.setInnerText(JSSharedUtil.formatDateOnly(value));
		}
	}

	@Override
	@NotNull
	public final RichPageParameterListPersistor list() {
		checker.check();
		// Existing children, such as earlier inner text, are dropped so that the entries the list
		// persistor appends later are the element's only content.
		element.getChildNodes().clear();
		return new HtmlRichPageParameterListPersistor(element, isWidgetParameter);
	}

	@Override
	@NotNull
	public HtmlRichPageParametersPersistor childParameters() {
		checker.check();
		return new HtmlRichPageParametersPersistor(element, isWidgetParameter);
	}

}
