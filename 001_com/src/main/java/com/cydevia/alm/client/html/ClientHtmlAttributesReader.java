/*
 * Reads attribute values from a GWT DOM element for the shared HTML model. On IE8, "style" comes
 * from the style cssText and "class" from the className property. Every other name, and every name
 * on other browsers, is read through getAttribute.
 */
package com.cydevia.alm.client.html;

import com.google.gwt.dom.client.Element;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.html.HtmlAttributesReader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientHtmlAttributesReader extends HtmlAttributesReader {

    @NotNull
    private final Element element;

    public ClientHtmlAttributesReader(@NotNull Element element) {
	this.element = element;
    }

    @Override
    @Nullable
    public String byName(@NotNull String name) {
	if (ClientUiContext.browserType.isIE8()) {
	    if ("style".equals(name)) {
		return ClientHtmlElement.getStyleIE(element);
	    }
	    if ("class".equals(name)) {
		return element.getPropertyString("className");
	    }
	}
	return element.getAttribute(name);
    }

}
