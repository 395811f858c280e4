/*
 * Renders a date and time as a span whose title repeats the formatted text. JSDate values format
 * themselves, and plain Date values go through JSSharedUtil.
 */
package com.cydevia.reina.web.shared.renderers;

import com.cydevia.reina.web.js.util.JSDate;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.Date;

public class JSDateTimeRenderer implements IJSRenderer {

    public String getIconUrl(Object object) {
        return null;
    }

    public String getTooltip(Object object) {
        return getLabel(object);
    }

    public String getLabel(Object object) {
        if (object instanceof JSDate) {
            return ((JSDate) object).formatDateAndTime();
        }
        // Null gives an empty label; any other type that is neither JSDate nor Date fails the Date
        // cast.
        return object == null ? "" : JSSharedUtil.formatDateAndTime((Date) object);
    }

    public void render(IHTMLBuilder builder, Object object, boolean withLink, boolean withTooltip) {
        // The label is computed twice, once escaped for the title attribute and once appended as
        // text; the link and tooltip flags are ignored.
        builder.appendElementStart("span", null, null, "title=\"" + builder.escapeForAttribute(getLabel(object)) + "\"");
        builder.appendText(getLabel(object));
        builder.appendElementEnd("span");
    }

    public void renderShort(IHTMLBuilder builder, Object object, boolean withLink) {
        render(builder, object, withLink, true);
    }

    public void render(IHTMLBuilder builder, Object object, boolean withLink, boolean targetBlank, int style) {
        render(builder, object, withLink, true);
    }
}
