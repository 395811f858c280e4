/*
 * Appends list entries to an HTML element: each add creates a new sub element, attaches it as the
 * last child and returns a single-value persistor for it that carries the same widget-parameter
 * flag.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.persist;

import com.cydevia.alm.shared.html.HtmlElement;

import org.jetbrains.annotations.NotNull;

public final class HtmlRichPageParameterListPersistor implements RichPageParameterListPersistor {

	@NotNull
	private final HtmlElement element;
	private final boolean isWidgetParameter;

	public HtmlRichPageParameterListPersistor(@NotNull HtmlElement element, boolean isWidgetParameter) {
		this.element = element;
		this.isWidgetParameter = isWidgetParameter;
	}

	@SuppressWarnings("hiding")
	@Override
	@NotNull
	public final HtmlRichPageParameterPersistor add() {
		HtmlElement childElement = element.createNewElement().sub();
		element.appendChild(childElement);
		return new HtmlRichPageParameterPersistor(childElement, isWidgetParameter);

	}
}
