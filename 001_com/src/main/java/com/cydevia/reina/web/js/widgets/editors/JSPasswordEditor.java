/*
 * Text editor that turns on password mode as soon as it is built.
 */
package com.cydevia.reina.web.js.widgets.editors;

public class JSPasswordEditor extends JSTextEditor {
	public JSPasswordEditor() {
		super();
		setPassword(true);
	}
}
