/*
 * Style proxy whose reads return the browser's computed style for the element through JSUtil,
 * rather than inline values; everything else comes from ClientHtmlStyleProxy.
 */
package com.cydevia.alm.client.html;

import com.google.gwt.dom.client.Element;
import com.cydevia.reina.web.js.util.JSUtil;

import org.jetbrains.annotations.NotNull;

public class ClientHtmlComputedStyleProxy extends ClientHtmlStyleProxy {

    public ClientHtmlComputedStyleProxy(@NotNull Element element) {
	super(element);
    }

    @Override
    public String getProperty(@NotNull String name) {
	return JSUtil.getComputedStyle(element, name);
    }

}
