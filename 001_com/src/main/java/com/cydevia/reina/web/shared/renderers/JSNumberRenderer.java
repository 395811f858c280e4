/*
 * Renders any value as its string form in a span whose title repeats that text; every flag and
 * style is ignored.
 */
package com.cydevia.reina.web.shared.renderers;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;

public class JSNumberRenderer implements IJSRenderer {

    public String getIconUrl(Object object) {
        return null;
    }

    public String getTooltip(Object object) {
        return getLabel(object);
    }

    public String getLabel(Object object) {
        // String concatenation accepts any type, so null gives "null" rather than an empty label.
        return "" + object;
    }

    public void render(IHTMLBuilder builder, Object object, boolean withLink, boolean withTooltip) {
        builder.appendElementStart("span", null, null, "title=\"" + builder.escapeForAttribute(getLabel(object)) + "\"");
        builder.appendText(getLabel(object));
        builder.appendElementEnd("span");
    }

    public void renderShort(IHTMLBuilder builder, Object object, boolean withLink) {
        // Both extra forms forward to the four-argument render.
        render(builder, object, withLink, true);
    }

    public void render(IHTMLBuilder builder, Object object, boolean withLink, boolean targetBlank, int style) {
        render(builder, object, withLink, true);
    }
}
