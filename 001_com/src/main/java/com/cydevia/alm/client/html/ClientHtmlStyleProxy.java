/*
 * Exposes an element's inline style to shared code. Single properties go through the GWT Style
 * object taken from the element at construction, while the whole style attribute is set, removed
 * or tested as one string.
 */
package com.cydevia.alm.client.html;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.cydevia.alm.shared.html.style.HtmlStyleProxy;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientHtmlStyleProxy implements HtmlStyleProxy {
    @NotNull
    private final Style style;
    protected final Element element;

    public ClientHtmlStyleProxy(@NotNull Element element) {
        this.element = element;
        this.style = element.getStyle();
    }

    @Override
    public String getProperty(@NotNull String name) {
        return style.getProperty(name);
    }

    @Override
    public void setProperty(@NotNull String name, @Nullable String value) {
        // A null value means clear the property rather than set it to a value.
        if (value == null) {
            clearProperty(name);
        } else {
            style.setProperty(name, value);
        }
    }

    @Override
    public void clearProperty(@NotNull String name) {
        style.clearProperty(name);
    }

    @Override
    public void setAttributeStyle(@NotNull String style) {
        // Blank or whitespace-only text removes the attribute instead of leaving an empty one.
        if (StringUtils.isEmptyTrimmed(style)) {
            element.removeAttribute("style");
        } else {
            element.setAttribute("style", style);
        }
    }

    @Override
    public boolean isSomePropertyDefined() {
        // True when the style attribute holds anything other than whitespace.
        return !StringUtils.isEmptyTrimmed(element.getAttribute("style"));
    }
}
