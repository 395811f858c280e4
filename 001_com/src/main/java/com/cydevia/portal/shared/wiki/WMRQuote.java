/*
 * Renders a quote macro as a blockquote with class quote that holds the macro's children.
 */
package com.cydevia.portal.shared.wiki;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

public class WMRQuote extends DefaultWikiMacroRenderer {

    public void render(IHTMLBuilder builder, WikiMacro macro) {
        String idParam = WikiEditHelper.createIDParamStr(builder, "macro", macro.createParamsMap());
        builder.appendElementStart("blockquote", "quote", null, idParam);
        macro.renderChildren(builder);
        String url = macro.getUnparsedParameters();
        // The unparsed parameter string, when present, is the source URL. A localized source link
        // that opens in a new window is then added after the children, inside the blockquote.
        if (url != null) {
            builder.appendHyperlinkStart(url, "_blank", null, null, idParam);
            builder.appendText(Localization.getString("form.documentsAndWiki.label.source"));
            builder.appendHTML("</a>");
        }
        builder.appendHTML("</blockquote>");
    }
}
