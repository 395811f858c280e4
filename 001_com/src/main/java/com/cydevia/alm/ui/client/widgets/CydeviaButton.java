/*
 * Button whose constructors all call init, which sets "cydevia-Button" as the primary style name
 * in place of the default button style.
 */
package com.cydevia.alm.ui.client.widgets;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;

/**
 * Button that always carries the cydevia-Button style.
 */
public class CydeviaButton extends Button {
	
	public CydeviaButton() {
		super();
		init();
	}
	
	public CydeviaButton(String html, ClickHandler handler) {
		super(html, handler);
		init();
	}
	
	public CydeviaButton(String html) {
		super(html);
		init();
	}
	
	private void init() {
		setStylePrimaryName("cydevia-Button");
	}

}
