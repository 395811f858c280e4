/*
 * Renders a table macro as a table with class cydevia-Document-table and a tbody wrapping the
 * children. Its inline style is built from the named parameters table-align, width and border.
 */
package com.cydevia.portal.shared.wiki;

import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.Map;

public class WMRTable extends DefaultWikiMacroRenderer {
    private static final String CLASS_NAME = "cydevia-Document-table";
    public void render(IHTMLBuilder builder, WikiMacro macro) {
        Map<String, String> params = macro.parseParametersAsNamed();
        builder.appendElementStart("table", CLASS_NAME, getStyle(params, builder), WikiEditHelper.createIDParamStr(builder, "macro", macro.createParamsMap()));
        builder.appendElementStart("tbody", null, null, null);
        macro.renderChildren(builder);
        builder.appendHTML("</tbody>");
        builder.appendHTML("</table>");
    }

    private String getStyle(Map<String, String> params, IHTMLBuilder builder) {
        String style = "";
        style += getTableAlign(params);
        style += "empty-cells: show;border-collapse: collapse;";
        // The width defaults to 80% when the parameter is absent.
        style += "width: " + getValue("width", params, "80%") + ";";
        // The border is drawn unless border is no in any case, and it is drawn when there are no
        // parameters at all. Example: no parameters give margin: auto;empty-cells:
        // show;border-collapse: collapse;width: 80%;border: 1px solid #CCCCCC;.
        boolean border = (params == null) || !"no".equalsIgnoreCase(params.get("border"));
        if (border) {
            style += "border: 1px solid #CCCCCC;";
        } else {
            style += "border-style: none;line-height: 18px;";
        }
        return style;
    }

    private String getValue(String key, Map<String, String> params, String defaultValue){
        String value =  params != null ? params.get(key) : null;
        // Returns the default when the map is null or lacks the key.
        return value != null ? value : defaultValue;
    }

    private String getTableAlign(Map<String, String> params) {
        String value = getValue("table-align", params, null);
        // The table is centered by default. left or right, compared after trimming, adds a zero
        // margin on that side after margin: auto, so that side is overridden.
        String align = "margin: auto;";
        if (StringUtils.areEqualTrimmed("left", value)) {
            align += "margin-left: 0px;";
        } else if (StringUtils.areEqualTrimmed("right", value)) {
            align += "margin-right: 0px;";
        }
        return align;
    }
}
