/*
 * Reuses the calendar editor for a date with time. The text box shows and compares the
 * date-and-time format, styles come from a separate bundle injected on first use, and validation
 * reports the date-time message.
 */
package com.cydevia.reina.web.js.widgets.editors;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.reina.web.js.util.JSDate;
import com.cydevia.reina.web.shared.localization.Localization;

public class JSDateTimeEditor extends JSCalendarEditor {

	private static CssBundle CSSB;

	public static final CSS css2() {
		if (CSSB==null) {
			CSSB = (CssBundle)GWT.create(CssBundle.class);
			CSSB.css().ensureInjected();
		}
		return CSSB.css();
	}

	/**
	 * Replaces the base choice, so the multi-edit active class is not used here.
	 */
	@Override
	protected String getContainerActiveClass() {
		return css2().ContainerActive();
	}
	
	@Override
	protected String getContainerInactiveClass() {
		return css2().ContainerInactive();
	}

	@Override
	protected String getInputClass() {
		return css2().Input();
	}
	
	/**
	 * Null gives an empty string; the key handler compares typed text with this format.
	 */
	@Override
	protected String formatDate(JSDate d) {
		return d!=null?d.formatDateAndTime():"";
	}

	@Override
	public String validate() {
		String value = textBox.getValue();
		if (value!=null && value.trim().length()>0 && this.model.getData() == null) {
			return Localization.getString("form.message.editor.invalidDateTimeValue", this.model.getFieldLabel());
		}
		return null;
	}
	
	public interface CSS extends CssResource {
		String Input();
		String ContainerInactive();
		String ContainerActive();
	}
	
	protected interface CssBundle extends ClientBundle {
		@Source("JSDateTimeEditor.css")
		CSS css();
	}
	
}
