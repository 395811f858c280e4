/*
 * Renders a container as a rounded fieldset with a bold legend. Inside it goes either the content
 * widget's rendering or the raw content HTML.
 */
package com.cydevia.reina.web.js.widgets;

import com.cydevia.reina.web.js.html.IHTMLJsBuilder;

public class JFieldSet extends HTMLContainer {

	private String label;

	public JFieldSet(String label) {
		this.label = label;
	}

	@Override
	public void render(IHTMLJsBuilder builder) {
		container = null;
		String allStyles = (styles != null
				? styles
				: "");
		if (!visible) {
			allStyles = "display:none;" + allStyles;
		}
		// Example: hidden with styles "x" gives "-moz-border-radius: 8px; border-radius:
		// 8px;display:none;x".
		allStyles = "-moz-border-radius: 8px; border-radius: 8px;"
				+ allStyles;
		containerId = builder.appendElementStart(
				"fieldset",
				cssClass,
				allStyles,
				null,
				true,
				null);
		builder.appendHTML("<legend><span style='font-weight:bold;color:black;'>");
		builder.appendHTML(label);
		builder.appendHTML("</span></legend>");
		// A content widget takes precedence. contentHTML is used only when there is no widget.
		if (contentWidget != null) {
			contentWidget.render(builder);
		} else if (contentHTML != null) {
			builder.appendHTML(contentHTML);
		}

		builder.appendElementEnd("fieldset");
	}

}
