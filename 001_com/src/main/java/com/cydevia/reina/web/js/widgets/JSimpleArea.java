/*
 * A div whose content is either child nodes appended directly or an HTML string written at render.
 * With html false the constructor builds a detached div at once. Otherwise the element is found by
 * id after render, and setHTML, setVisible and removeAll change the live DOM only once it exists.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;

public class JSimpleArea extends HTMLJsContainerWidget {

	private DivElement area;
	private String customClassName;
	private String areaId;
	private String html;
	private boolean visible = true;

	/**
	 * Construct area
	 * 
	 * @param cssClass
	 *            custom css definition
	 */
	public JSimpleArea(String cssClass, boolean html) {
		// In html mode no element exists until render, which applies the stored class through the
		// builder.
		if (html == false) {
			area = Document.get().createDivElement();
		}
		if (cssClass != null) {
			this.customClassName = cssClass;
			if (html == false) {
				area.setClassName(cssClass);
			}
		}
	}

	public void addObject(Node object) {
		getArea().appendChild(object);
	}

	public void setHTML(String HTML) {
		this.html = HTML;
		if (getArea() != null) {
			getArea().setInnerHTML(HTML);
		}
	}

	@Override
	public Element getJDOM() {
		return getArea();
	}

	private Element getArea() {
		if (area == null) {
			area = (DivElement) Document.get().getElementById(areaId);
		}
		return area;
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
		if (getArea() != null) {
			if (visible == true) {
				this.area.getStyle().setDisplay(Style.Display.BLOCK);
			} else {
				this.area.getStyle().setDisplay(Style.Display.NONE);
			}
		}
	}

	public void removeAll() {
		// Clearing the stored HTML also keeps the next render empty.
		this.html = null;
		if (getArea() != null) {
			getArea().setInnerHTML(""); // NON-NLS-1$
		}
	}

	@Override
	public void render(IHTMLJsBuilder builder) {
		// Drops the current element, even one made by the constructor, so the new id is resolved
		// afterwards.
		area = null;
		areaId = builder.appendElementStart("div", customClassName, (visible == true ? null : "display:none"), null, true, null);

		if (html != null) {
			builder.appendHTML(html);
		}

		builder.appendElementEnd("div"); // NON-NLS-1$
	}
}
