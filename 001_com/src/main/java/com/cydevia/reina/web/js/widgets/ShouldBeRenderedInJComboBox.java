/*
 * Marks a UI value that writes its own markup when shown inside a JComboBox.
 */
package com.cydevia.reina.web.js.widgets;

import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.shared.IJSUIValue;

public interface ShouldBeRenderedInJComboBox extends IJSUIValue {
	
	public void renderForJComboBox(IHTMLJsBuilder builder);
}
