/*
 * A free-text box whose content is stored as is in the URL hash and added to the query, when
 * non-empty, wrapped in parentheses.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.google.gwt.dom.client.Element;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JTextBox;

import java.util.List;

public class QPComponentRevFilter extends HTMLJsContainerWidget  implements IQPComponent {
	
	private JTextBox textBox;
	
	public QPComponentRevFilter() {
		textBox = new JTextBox("revFilter", "", false, false, null);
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
			// Parentheses keep the user's text as one unit when combined with other parts, e.g. a
			// OR b becomes (a OR b).
			queryParts.add("(" + value + ")");
		}
	}
}
