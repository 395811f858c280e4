/*
 * A two-item combo box choosing impact or traceability for tree queries; it adds no query text and
 * exposes the choice as a boolean through getDirection. The URL hash stores the value string
 * impact or traceability, and an empty hash returns to impact.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.google.gwt.dom.client.Element;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

public class QPComponentTreeDirection extends HTMLJsContainerWidget  implements IQPComponent {
	private JComboBox<Boolean> combo;
	
	public QPComponentTreeDirection() {
		List<JComboBox.ComboBoxItem<Boolean>> items = new ArrayList<JComboBox.ComboBoxItem<Boolean>>();
		// Data is false for impact and true for traceability; getDirection returns that flag.
		items.add(new JComboBox.ComboBoxItem<Boolean>(Localization.getString("form.query.impact"), "impact", null, null, false, null));
		items.add(new JComboBox.ComboBoxItem<Boolean>(Localization.getString("form.query.traceability"), "traceability", null, null, true, null));
		combo = new JComboBox<Boolean>("treeDirectionCombo", items, 90, false, false);
		// Index 0 is impact, matching the fallback in setURLHashParam.
		combo.select(0);
		registerChild(combo);
	}
	
	@Override
	public String getURLHashParam() {
		return combo.getSelectedItem().getValue();
	}
	
	@Override
	public void setURLHashParam(String param) {
		if (param!=null && param.length()>0) {
			combo.selectByValue(param);
		} else {
			combo.selectByValue("impact");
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
	
	public boolean getDirection() {
		return combo.getSelectedItem().getData();
	}
}
