/*
 * Makes the script widget render inline. It overrides only the icon, label, details text and
 * isInline, and it inherits the script parameter and rendering unchanged from ScriptBlockWidget's
 * final methods.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetContext;

import org.jetbrains.annotations.NotNull;

public class ScriptInlineWidget extends ScriptBlockWidget {

    public static final String ID = "com.cydevia.scriptInline";

    @Override
    @NotNull
    public String getIcon(@NotNull RichPageWidgetContext widgetContext) {
        return "/cydevia/ria/images/widgets/script_lightblue.png";
    }

    @Override
    @NotNull
    public String getLabel(@NotNull SharedContext context) {
        return context.localization().getString("richpages.widget.scriptInline.label");
    }

    @Override
    @NotNull
    public String getDetailsHtml(@NotNull RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.scriptInline.detailsHtml");
    }

    @Override
    public boolean isInline() {
        return true;
    }
}
