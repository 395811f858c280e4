/*
 * Renders a Boolean as the localized "definition.yes" text when true and as nothing when false or
 * null, with no icon or tooltip, and ignores every render flag.
 */
package com.cydevia.reina.web.shared.renderers;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

public class JSBooleanRenderer implements IJSRenderer {

    public String getIconUrl(Object object) {
        return null;
    }

    public String getTooltip(Object object) {
        return null;
    }

    public String getLabel(Object object) {
        String noLabel = "";
        if (object == null) {
            return noLabel;
        }
        // Any non-null value that is not a Boolean fails this cast.
        Boolean b = (Boolean) object;
        return b.booleanValue() ? Localization.getString("definition.yes") : noLabel;
    }

    public void render(IHTMLBuilder builder, Object object, boolean withLink, boolean withTooltip) {
        builder.appendText(getLabel(object));
    }

    public void render(IHTMLBuilder builder, Object object, boolean onlyText, boolean withTooltip, int style) {
        // Both other render forms forward to the four-argument one, so style and link flags have
        // no effect.
        render(builder, object, onlyText, true);
    }

    public void renderShort(IHTMLBuilder builder, Object object, boolean withLink) {
        render(builder, object, withLink, true);
    }
}
