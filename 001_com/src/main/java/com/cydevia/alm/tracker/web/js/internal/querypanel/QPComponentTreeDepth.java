/*
 * A combo box choosing a tree depth from 0 to 10; it adds no query text, and the depth is read as
 * an int through getDepth. The URL hash holds the item's value, the depth as a string.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.google.gwt.dom.client.Element;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;

import java.util.ArrayList;
import java.util.List;

public class QPComponentTreeDepth extends HTMLJsContainerWidget  implements IQPComponent {
	private JComboBox<Integer> combo;
	private int defaultDepth;
	
	public QPComponentTreeDepth(int defaultDepth) {
		this.defaultDepth = defaultDepth;
		List<JComboBox.ComboBoxItem<Integer>> items = new ArrayList<JComboBox.ComboBoxItem<Integer>>();
		for (int i = 0; i < 11; i++) {
			// Label and value are the digit string and data the Integer, so index, value and depth
			// coincide.
			items.add(new JComboBox.ComboBoxItem<Integer>(i+"", i+"", null, null, i, null));
		}
		combo = new JComboBox<Integer>("treeDepthCombo", items, 41, false, false);
		// Selects by index defaultDepth, which is the item holding defaultDepth, e.g. 3
		// selects "3".
		combo.select(defaultDepth);
		registerChild(combo);
	}
	
	@Override
	public String getURLHashParam() {
		return combo.getSelectedItem().getValue();
	}
	
	@Override
	public void setURLHashParam(String param) {
		if (param!=null && param.length()>0) {
			// Selects by the string value, e.g. "4" selects depth 4; an empty hash restores
			// defaultDepth.
			combo.selectByValue(param);
		} else {
			combo.select(defaultDepth);
		}
	}
	
	@Override
	public void render(IHTMLJsBuilder builder) {
		combo.render(builder);
	}
	
	@Override
	public Element getJDOM() {
		return combo.getJDOM();
	}

	@Override
	public void addQueryParts(List<String> queryParts) {
	}
	
	public int getDepth() {
		return combo.getSelectedItem().getData();
	}
}
