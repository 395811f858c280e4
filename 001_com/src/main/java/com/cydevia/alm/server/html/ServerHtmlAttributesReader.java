/*
 * Reads HTML attribute values directly from a XOM element on behalf of the shared attribute-reader
 * base class.
 */
package com.cydevia.alm.server.html;

import com.cydevia.alm.shared.html.HtmlAttributesReader;

import nu.xom.Element;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServerHtmlAttributesReader extends HtmlAttributesReader {

    @NotNull
    private final Element element;

    public ServerHtmlAttributesReader(@NotNull Element element) {
        this.element = element;
    }

    @Override
    @Nullable
    public String byName(@NotNull String name) {
        // XOM returns null when the element has no attribute with this name, and that null is
        // passed on unchanged.
        return element.getAttributeValue(name);
    }

}
