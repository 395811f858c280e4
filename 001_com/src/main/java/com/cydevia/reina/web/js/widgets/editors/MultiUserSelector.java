/*
 * A MultiSelector that turns on showLastRowInCombo when constructed.
 */
package com.cydevia.reina.web.js.widgets.editors;

public class MultiUserSelector extends MultiSelector {

	public MultiUserSelector() {
		this.showLastRowInCombo = true;
	}
}
