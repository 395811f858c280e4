/*
 * Renders a style macro as a span, or as a div when type is div in any case. Its named parameters
 * become attributes and an inline style. id, class and name become attributes, except that in edit
 * mode the edit ID attributes take the place of id. Each other parameter not listed in
 * NOT_STYLE_PARAMETERS becomes a name:value; declaration, added in the map's iteration order. The
 * children are rendered between the opening and closing tags.
 */
package com.cydevia.portal.shared.wiki;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class WMRStyle extends DefaultWikiMacroRenderer {

	/**
	 * Parameter names that are never turned into CSS declarations.
	 */
	private static Set<String> NOT_STYLE_PARAMETERS = new LinkedHashSet<String>();

	static {
		NOT_STYLE_PARAMETERS.add("type");
		NOT_STYLE_PARAMETERS.add("id");
		NOT_STYLE_PARAMETERS.add("class");
		NOT_STYLE_PARAMETERS.add("icon");
		NOT_STYLE_PARAMETERS.add("document");
	}

    public void render(IHTMLBuilder builder, WikiMacro macro) {
		Map<String, String> params = macro.parseParametersAsNamed();
		String tagName = "span";
		if (isTypeDiv(params)){
			tagName = "div";
		}
		builder.appendHTML("<");
		builder.appendHTML(tagName);
		if (builder.isForEdit()){
			builder.appendHTML(" ");
        	builder.appendHTML(WikiEditHelper.createIDParamStr(builder, "macro", macro.createParamsMap()));
		}else{
			renderSimpleAtribute(builder, params, "id");
		}
		renderSimpleAtribute(builder, params, "class");
		renderSimpleAtribute(builder, params, "name");
		if (params != null){
			String style = "";
			// Example: type=div, class=box, color=red gives a div with class box and style
			// color:red;, because type and class are skipped here as listed names.
			for (String key : params.keySet()){
				if (!NOT_STYLE_PARAMETERS.contains(key)){
					style = appendStyle(style, params, key);
				}
			}	
			// The style attribute is left out when no declaration was collected.
			if (style.length() > 0){
				builder.appendHTML(" style=\"");
				builder.appendHTML(builder.escapeForAttribute(style));
				builder.appendHTML("\"");
			}
		}
    	builder.appendHTML(">");
        macro.renderChildren(builder);
        builder.appendHTML("</");
        builder.appendHTML(tagName);
        builder.appendHTML(">");
    }

	private boolean isTypeDiv(Map<String, String> params) {
		if (params != null && "div".equalsIgnoreCase(params.get("type"))){
			return true;
		}
		return false;
	}

	private String appendStyle(String style, Map<String, String> params, String styleName) {
		String value = params.get(styleName);
		// A key whose value is null adds nothing.
		if (value != null){
			style += styleName;
			style += ':';
			style += value;
			style += ';';
		}
		return style;
	}

    private void renderSimpleAtribute(IHTMLBuilder builder, Map<String, String> params, String attributeName){
	    // Without named parameters, no attribute is written.
	    if (params == null){
	        return;
	    }
		String value = params.get(attributeName);
		if (value != null){
			builder.appendHTML(" ");
			builder.appendHTML(attributeName);
			builder.appendHTML("=\"");
			builder.appendHTML(builder.escapeForAttribute(value));
			builder.appendHTML("\"");
		}
    }

}
