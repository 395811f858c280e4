/*
 * A combo box offering a blank choice or the counts 10, 20 and 30, kept in the URL hash by the
 * item's value string. It contributes nothing to the query text; the number is read through
 * getSelectedCount instead.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.google.gwt.dom.client.Element;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;

import java.util.ArrayList;
import java.util.List;

public class QPComponentRevCount extends HTMLJsContainerWidget  implements IQPComponent {
	private JComboBox<String> combo;
	
	public QPComponentRevCount() {
		List<JComboBox.ComboBoxItem<String>> items = new ArrayList<JComboBox.ComboBoxItem<String>>();
		items.add(new JComboBox.ComboBoxItem<String>("", "", null, null, "all", null));
		items.add(new JComboBox.ComboBoxItem<String>("10", "10", null, null, "10", null));
		items.add(new JComboBox.ComboBoxItem<String>("20", "20", null, null, "20", null));
		items.add(new JComboBox.ComboBoxItem<String>("30", "30", null, null, "30", null));
		combo = new JComboBox<String>("revByCydeviaCombo", items, 70, true, true);
		registerChild(combo);
	}

	@Override
	public String getURLHashParam() {
		return combo.getValue();
	}

	@Override
	public void setURLHashParam(String param) {
		if (param != null && param.length() > 0) {
			combo.setValue(param);
		} else {
			// An empty or missing hash falls back to index 0, the blank item.
			combo.select(0);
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
	
	/**
	 * Returns the selected value as an int, or -1 when it is empty or does not parse; e.g. "20"
	 * gives 20 and the blank first item gives -1.
	 */
	public int getSelectedCount() {
		String value = combo.getValue();
		if (value != null && value.length() > 0) {
			try {
				int result = Integer.parseInt(value);
				return result;
			} catch (Exception e) {
			}
		}
		return -1;
	}
}
