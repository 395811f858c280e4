/*
 * Writes a set of named parameters as child sub elements of one HTML element, one per key, with
 * the key as the element id. Keys are remembered, so a second add with the same key throws
 * IllegalStateException before any element is created. Each add returns a persistor for that
 * child's value.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.persist;

import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterEnum;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HtmlRichPageParametersPersistor implements RichPageParametersPersistor {

	public static final String ATTR_TYPE = "data-type";
	public static final String ATTR_LABEL = "data-label";

	@NotNull
	protected final HtmlElement element;
	protected final boolean isWidgetParameter;
	/**
	 * Holds the keys added through either add overload, so mixing the overloads still rejects
	 * duplicates.
	 */
	@NotNull
	protected final StrictListImpl<String> keys = new StrictListImpl<String>();

	public HtmlRichPageParametersPersistor(@NotNull HtmlElement element, boolean isWidgetParameter) {
		this.element = element;
		this.isWidgetParameter = isWidgetParameter;
	}

	@SuppressWarnings("hiding")
	@Override
	@NotNull
	public RichPageParameterPersistor add(@NotNull String key) {
		checkAndRememberKey(key);
		HtmlElement childElement = createValueElement(key);
		return new HtmlRichPageParameterPersistor(childElement, isWidgetParameter);
	}

	@Override
	@NotNull
	public RichPageParameterPersistor add(@NotNull String key, @Nullable String label, @NotNull RichPageParameterEnum type) {
		checkAndRememberKey(key);
		HtmlElement childElement = createValueElement(key);

		// Label and type attributes are written only for page parameters, while a widget parameter
		// child gets just its id. A null label is skipped, but the type's enum name is always set
		// here.
		if (!isWidgetParameter) {
			if (label != null) {
				childElement.setAttribute(ATTR_LABEL, label);
			}
			childElement.setAttribute(ATTR_TYPE, type.name());
		}

		return new HtmlRichPageParameterPersistor(childElement, isWidgetParameter);
	}

	private void checkAndRememberKey(@NotNull String key) {
		if (keys.contains(key)) {
			throw new IllegalStateException("Key was already added: " + key);
		}
		keys.add(key);
	}

	@NotNull
	private HtmlElement createValueElement(@NotNull String key) {
		HtmlElement childElement = element.createNewElement().sub();
		childElement.setId(key);
		element.appendChild(childElement);
		return childElement;
	}

}
