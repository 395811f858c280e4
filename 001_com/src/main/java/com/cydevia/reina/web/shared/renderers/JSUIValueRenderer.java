/*
 * Adapts IJSUIValue objects to the renderer interface by casting each argument and forwarding
 * every call to the value's own methods, so icon, label, tooltip and markup all come from the
 * value.
 */
package com.cydevia.reina.web.shared.renderers;

import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

public class JSUIValueRenderer implements IJSRenderer {

    public String getIconUrl(Object object) {
        // Any argument that is not an IJSUIValue fails the cast; the factory routes only
        // IJSUIValue instances here.
        IJSUIValue obj = (IJSUIValue) object;
        return obj.getIconUrl();
    }

    public String getLabel(Object object) {
        IJSUIValue obj = (IJSUIValue) object;
        return obj.getLabel();
    }

    public String getTooltip(Object object) {
        IJSUIValue obj = (IJSUIValue) object;
        return obj.getTooltip();
    }

    public void render(IHTMLBuilder builder, Object object, boolean withLink, boolean withTooltip) {
        IJSUIValue obj = (IJSUIValue) object;
        obj.render(builder, withLink, withTooltip);
    }

    public void renderShort(IHTMLBuilder builder, Object object, boolean withLink) {
        IJSUIValue obj = (IJSUIValue) object;
        obj.renderShort(builder, withLink);
    }

    public void render(IHTMLBuilder builder, Object object, boolean withLink, boolean targetBlank, int style) {
        IJSUIValue obj = (IJSUIValue) object;
        // Flags and style reach the value unchanged, whereas the text, number, date and boolean
        // renderers drop them.
        obj.render(builder, withLink, targetBlank, style);
    }

}
