/*
 * Renders the pre macro by wrapping its children in a span that carries only the macro's edit ID
 * attributes, with no class or style.
 */
package com.cydevia.portal.shared.wiki;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;

public class WMRPre extends DefaultWikiMacroRenderer {

    public void render(IHTMLBuilder builder, WikiMacro macro) {
        String param = WikiEditHelper.createIDParamStr(builder, "macro", macro.createParamsMap());
        builder.appendElementStart("span", null, null, param);
        macro.renderChildren(builder);
        builder.appendHTML("</span>");
    }
}
