/*
 * Wraps the macro's rendered children in a pre element inside a div that carries the macro's id
 * parameter string. The two elements are closed in reverse order.
 */
package com.cydevia.portal.shared.wiki;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;

public class WMRCode extends DefaultWikiMacroRenderer {

    public void render(IHTMLBuilder builder, WikiMacro macro) {
        String idParamStr = WikiEditHelper.createIDParamStr(builder,"macro", macro.createParamsMap());
        builder.appendElementStart("div","code", null, idParamStr);
        builder.appendHTML("<pre>");
        macro.renderChildren(builder);
        builder.appendHTML("</pre>");
        builder.appendHTML("</div>");
    }

}
