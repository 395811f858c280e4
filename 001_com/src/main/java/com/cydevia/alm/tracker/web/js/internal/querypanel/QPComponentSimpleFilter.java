/*
 * A free-text filter box; its text goes into the URL hash unchanged and, when non-empty, into the
 * query parts in parentheses.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.google.gwt.dom.client.Element;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JTextBox;

import java.util.List;

public class QPComponentSimpleFilter extends HTMLJsContainerWidget  implements IQPComponent {
	
	private JTextBox textBox;
	
	public QPComponentSimpleFilter() {
		textBox = new JTextBox("simpleFilter", "", false, false, null);
		registerChild(textBox);
	}

	@Override
	public String getURLHashParam() {
		return textBox.getValue();
	}

	@Override
	public void setURLHashParam(String param) {
		textBox.setValue(param);
	}
	
	@Override
	public void render(IHTMLJsBuilder builder) {
		textBox.render(builder);
	}

	@Override
	public Element getJDOM() {
		return textBox.getJDOM();
	}

	@Override
	public void addQueryParts(List<String> queryParts) {
		String value = textBox.getValue();
		if (value!=null && value.length()>0) {
			// Wrapping keeps an expression such as x OR y grouped as (x OR y) next to other parts;
			// empty text adds nothing.
			queryParts.add("(" + value + ")");
		}
	}
}
