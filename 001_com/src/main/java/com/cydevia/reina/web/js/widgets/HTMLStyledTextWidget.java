/*
 * Renders a text string as an HTML-escaped div with a CSS class and an optional inline style, then
 * keeps that div in sync with later changes. render records the id the builder assigns and clears
 * the cached element. Each later setter stores its value first and then looks the element up by
 * that id. The DOM is patched only when that lookup finds an element.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.SpanElement;
import com.google.gwt.dom.client.Style;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;

public class HTMLStyledTextWidget extends HTMLJsWidget {

	private String text;
	private String style;
	private String cssClass;
	/**
	 * Id assigned by the builder in render; getSpan uses it to find the rendered element.
	 */
	private String spanId;
	private SpanElement span;

	public HTMLStyledTextWidget(String text) {
		this(text, CssFonts.css().basic());
	}

	public HTMLStyledTextWidget(String text, String cssClass) {
		this.text = text;
		this.cssClass = cssClass;
	}

	@Override
	public Element getJDOM() {
		return null;
	}

	private SpanElement getSpan() {
		if (span == null) {
			// The lookup result is cached. render resets the cache to null, so after a re-render
			// the element is looked up again by its new id.
			span = (SpanElement) Document.get().getElementById(spanId);
		}
		return span;
	}

	public void setText(String text) {
		this.text = text;
		if (getSpan() != null) {
			getSpan().setInnerHTML(HTMLBuilder.escape2(text));
		}
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		// The value is only stored. The new inline style reaches the DOM at the next render.
		this.style = style;
	}

	public void setCssClass(String cssClass) {
		this.cssClass = cssClass;
		if (getSpan() != null) {
			if (cssClass != null) {
				getSpan().setClassName(cssClass);
			} else {
				// A null class falls back to the same default font class that the constructor and
				// render use.
				getSpan().setClassName(CssFonts.css().basic());
			}
		}
	}

	@Override
	public void render(IHTMLJsBuilder builder) {
		String className = cssClass != null
				? cssClass
				: CssFonts.css().basic();
		// The cached element belongs to the previous render and must not be reused for the new
		// markup.
		span = null;
		String spanStyle = "";
		// Hidden widgets still render, but with display:none. Example: visible false and style
		// "color:red;" give "display:none;color:red;".
		if (!visible) {
			spanStyle += "display:none;";
		}
		if (style != null) {
			spanStyle += style;
		}
		spanId = builder.appendElementStart("div", className, spanStyle, null,
				true, null);
		builder.appendHTML(HTMLBuilder.escape2(text));
		builder.appendHTML("</div>");
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (getSpan() != null) {
			span.getStyle().setDisplay(
					visible
							? Style.Display.BLOCK
							: Style.Display.NONE);
		}
	}
}
