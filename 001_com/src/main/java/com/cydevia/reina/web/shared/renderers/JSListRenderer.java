/*
 * Renders a List by handing each element back to JSRendererFactory, so mixed and nested lists use
 * each element's own renderer. Labels and tooltips join the per-element results with ", ". The
 * rendered form wraps all elements in one span whose title is the joined tooltip.
 */
package com.cydevia.reina.web.shared.renderers;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.Iterator;
import java.util.List;

public class JSListRenderer implements IJSRenderer {

    public String getIconUrl(Object object) {
        return null;
    }

    public String getLabel(Object object) {
        // The object must be a non-null List. Example: ["a", 2] gives "a, 2", and a null element
        // contributes "", so [null, "b"] gives ", b".
        List list = (List) object;
        String result = "";
        boolean first = true;
        for (Iterator iter = list.iterator(); iter.hasNext(); ) {
            Object element = iter.next();
            if (first) {
                first = false;
            } else {
                result += ", ";
            }
            result += JSRendererFactory.getInstance().getLabel(element);
        }
        return result;
    }

    public String getTooltip(Object object) {
        List list = (List) object;
        String tooltip = "";
        boolean first = true;
        for (Iterator iter = list.iterator(); iter.hasNext(); ) {
            Object element = iter.next();
            if (first) {
                first = false;
            } else {
                tooltip += ", ";
            }
            String elementTooltip = JSRendererFactory.getInstance().getTooltip(element);
            // Null element tooltips, which the factory gives for null, unsupported or Boolean
            // elements, count as empty text.
            if (elementTooltip == null) {
                elementTooltip = "";
            }
            tooltip += elementTooltip;
        }
        return tooltip;
    }

    public void render(IHTMLBuilder builder, Object object, boolean withLink, boolean withTooltip) {
        // withTooltip is dropped; elements are rendered with targetBlank false and style -1.
        render(builder, object, withLink, false, -1);
    }

    public void renderShort(IHTMLBuilder builder, Object object, boolean withLink) {
        // The short form is the styled render with style 4, not each element's renderShort.
        render(builder, object, withLink, false, 4);
    }

    public void render(IHTMLBuilder builder, Object object, boolean withLink, boolean targetBlank, int style) {
        List<?> list = (List<?>) object;
        boolean first = true;
        builder.appendElementStart("span", null, null, "title=\"" + builder.escapeForAttribute(getTooltip(object)) + "\"");
        for (Iterator<?> iter = list.iterator(); iter.hasNext(); ) {
            Object element = iter.next();
            if (first) {
                first = false;
            } else {
                builder.appendText(", ");
                // Style 5 adds a line break after each comma, putting one element per line.
                if (style == 5) {
                    builder.appendHTML("<br />");
                }
            }
            JSRendererFactory.getInstance().render(builder, element, withLink, targetBlank, style);
        }
        builder.appendElementEnd("span");
    }

}
