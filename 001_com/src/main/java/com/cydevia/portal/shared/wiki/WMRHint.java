/*
 * Renders a hint macro as a div with class hint that carries the macro's edit ID attributes, and
 * renders the macro's children inside it.
 */
package com.cydevia.portal.shared.wiki;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;

public class WMRHint extends DefaultWikiMacroRenderer {

    public void render(IHTMLBuilder builder, WikiMacro macro) {
        String param = WikiEditHelper.createIDParamStr(builder, "macro", macro.createParamsMap());
        builder.appendElementStart("div", "hint", null, param);
        macro.renderChildren(builder);
        builder.appendHTML("</div>");
    }
}
