/*
 * Enum option shown compactly as an icon, falling back to a default icon and, when no icon of its
 * own is set, showing the label as well, with a tooltip that joins label and description.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.cydevia.portal.shared.DefaultIconProvider;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.renderers.JSIconLabelTooltipRenderer;

public class JSShortOption extends JSEnumOption {

    public JSShortOption() {
        super();
    }

    public JSShortOption(String id, String name, String iconURL) {
        super(id, name, iconURL);
    }

    @Override
    public String getIconUrl() {
        // A blank icon URL counts as missing, so the generic type icon is used.
        String result = this.iconURL;
        if ((result == null) || (result.trim().length() == 0)) {
            result = DefaultIconProvider.getDefaultIcon("type");
        }

        // Only a null URL, not a blank one, switches the heading option to its own icon.
        if ("heading".equals(this.id) && this.iconURL == null) {
            result = "/cydevia/ria/images/enums/type_heading.png";
        }
        return result;
    }

    public void renderShort(IHTMLBuilder builder, boolean withLink) {
        // The label is passed only when the option has no icon of its own, so a fallback icon is
        // always accompanied by text.
        boolean emptyIconUrl = this.iconURL == null || this.iconURL.trim().length() == 0;
        JSIconLabelTooltipRenderer.render(builder, getIconUrl(), emptyIconUrl ? getLabel() : null, false, getTooltip(), null, null, false, true, null);
    }

    @Override
    public String getTooltip() {
        // Example: label Major with description Blocks release gives Major - Blocks release;
        // without a description the tooltip is just Major.
        if (this.description == null || this.description.length() == 0) {
            return getLabel();
        }
        return getLabel() + " - " + this.description;
    }
}
