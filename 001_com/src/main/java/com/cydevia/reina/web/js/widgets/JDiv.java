/*
 * Renders a div with a class, inline style, extra attribute string and raw inner HTML. Content set
 * before render is kept and written at render. Later changes replace the children of the live div,
 * which is found through the id render assigns.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.JSUtil;

@Deprecated
public class JDiv extends HTMLJsWidget {

	private DivElement div;
	public String id; // TODO should be private
	public String className; // TODO should be private
	public String style; // TODO should be private
	public String params; // TODO should be private
	private String innerHTML = "";

	public JDiv(String aClassName, String aStyle, String params) {
		className = aClassName;
		style = aStyle;
		this.params = params;
		// A null style becomes "" so render's concatenation never writes "null".
		if (style == null) {
			style = "";
		}
	}

	@Override
	public Element getJDOM() {
		if (div == null) {
			div = (DivElement) Document.get().getElementById(id);
		}
		return div;
	}

	@Override
	public void render(IHTMLJsBuilder builder) {
		String visibleStyle = "";
		if (!visible) {
			visibleStyle += "display:none;";
		}
		// The display rule comes before the caller's style. Example: hidden with style
		// "width:5px;" gives "display:none;width:5px;".
		id = builder.appendElementStart("div", className, visibleStyle + style,
				params, true, null);
		div = null;
		// The HTML is appended as given, without escaping.
		builder.appendHTML(innerHTML);
		builder.appendElementEnd("div");
	}

	public void setInnerHTML(String anInnerHTML) {
		innerHTML = anInnerHTML;
		if (getJDOM() != null) {
			JSUtil.removeAllChildren(div);
			div.setInnerHTML(innerHTML);
		}
	}

	/**
	 * Only acts on a rendered div. The resulting markup is copied back into innerHTML so a later
	 * render reproduces it.
	 */
	public void setContent(Element domObject) {
		if (getJDOM() != null) {
			JSUtil.removeAllChildren(div);
			div.appendChild(domObject);
			innerHTML = div.getInnerHTML();
		}
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (getJDOM() != null) {
			if (visible) {
				div.getStyle().setDisplay(Style.Display.BLOCK);
			} else {
				div.getStyle().setDisplay(Style.Display.NONE);
			}
		}
	}
}
