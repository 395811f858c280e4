/*
 * Writes a span holding a 16×16 icon for the given type, vertically centred, followed by the id as
 * text.
 */
package com.cydevia.alm.tracker.web.js.internal.renderers;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

public class JSWorkItemRenderer {

    public static void renderIconId(IHTMLBuilder builder, Object type, String id) {
        builder.appendElementStart("span", "", "", null);
        builder.appendImage(JSRendererFactory.getInstance().getIconUrl(type), "", "vertical-align:middle;width:16px;height:16px", "");
        builder.appendText(id);
        builder.appendElementEnd("span");
    }
}
