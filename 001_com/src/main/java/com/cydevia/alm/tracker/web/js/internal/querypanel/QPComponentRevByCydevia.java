/*
 * A two-choice combo box for the query panel that either restricts results with the query part
 * internalCommit:false or adds no restriction. The selected item's data ("no" or "yes") goes into
 * the URL hash, while its value is what addQueryParts adds, so the hash and the query text come
 * from different fields of the same item.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.google.gwt.dom.client.Element;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

public class QPComponentRevByCydevia extends HTMLJsContainerWidget  implements IQPComponent {
	private JComboBox<String> combo;
	/**
	 * Chosen default: true starts on the unrestricted item, false on the restricting one;
	 * setURLHashParam falls back to it when the hash is empty.
	 */
	private boolean all;
	
	public QPComponentRevByCydevia(boolean all) {
		this.all = all;
		List<JComboBox.ComboBoxItem<String>> items = new ArrayList<JComboBox.ComboBoxItem<String>>();
		items.add(new JComboBox.ComboBoxItem<String>(Localization.getString("form.matrix.notByCydevia"), "internalCommit:false", null, null, "no", null));
		items.add(new JComboBox.ComboBoxItem<String>(Localization.getString("definition.all"), "", null, null, "yes", null));

		combo = new JComboBox<String>("revByCydeviaCombo", items, 120, false, false);
		// Index 1 is the "all" item, index 0 the "not by Cydevia" item, so the constructor flag
		// picks the default.
		combo.select(all ? 1 : 0);
		registerChild(combo);
	}
	
	@Override
	public String getURLHashParam() {
		return combo.getSelectedItem().getData();
	}
	
	@Override
	public void setURLHashParam(String param) {
		if (param != null && param.length() > 0) {
			combo.select(param);
		} else {
			combo.select(all ? 1 : 0);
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
		String value = combo.getValue();
		// The unrestricted item has an empty value, so selecting it adds no query part.
		if (value != null && value.length() > 0) {
			queryParts.add(value);
		}
	}
}
