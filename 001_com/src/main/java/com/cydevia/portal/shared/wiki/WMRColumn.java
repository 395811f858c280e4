package com.cydevia.portal.shared.wiki;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.Map;

/**
 * Renders the column macro as a div. The optional named parameters width and
 * padding are applied as the CSS properties of the same name.
 */
public class WMRColumn extends DefaultWikiMacroRenderer {

    public void render(IHTMLBuilder builder, WikiMacro macro) {
        String idParamStr = WikiEditHelper.createIDParamStr(builder,"macro",  macro.createParamsMap());
        String style = "";
        Map<String, String> params = macro.parseParametersAsNamed();
        if (params != null) {
            String width = params.get("width");
            if (width != null) {
                // Values are copied into CSS as given. Example: width=50% and padding=4px give
                // "width:50%;padding:4px;".
                style = style + "width:" + width + ";";
            }
            String padding = params.get("padding");
            if (padding != null) {
                style = style + "padding:" + padding + ";";
            }
        }

        builder.appendElementStart("div",null, style, idParamStr);
        macro.renderChildren(builder);
        // An empty paragraph follows the children even when there are none.
        WikiPage.appendEmptyParagraphForEdit(builder);
        builder.appendHTML("</div>");
    }

}
