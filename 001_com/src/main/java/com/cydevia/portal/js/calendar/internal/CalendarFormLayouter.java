/*
 * Lays out the calendar form as two panels: the regular schedule on top and the exception list
 * below. regularDayPanel is placed in the top panel and every other field in the bottom one.
 * render draws both panels inside the container in that order.
 */
package com.cydevia.portal.js.calendar.internal;

import com.google.gwt.dom.client.Element;
import com.cydevia.portal.js.viewers.forms.AbstractFormLayouter;
import com.cydevia.portal.js.viewers.forms.FormPanel;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

public class CalendarFormLayouter extends AbstractFormLayouter<CalendarForm> {

	private FormPanel calendarEventPanel;
	private FormPanel calendarWorkDayPanel;
	
	/**
	 * Names a field that is not in the model. CalendarForm renders and labels it itself.
	 */
	public static String KEY_REGULAR_SCHEDULE = "regularDayPanel";
	
	public CalendarFormLayouter(CalendarForm form) {
		super(form);

		calendarWorkDayPanel = new FormPanel(form, Localization.getString("administration.workItems.regularPanel"));
		registerChild(calendarWorkDayPanel);
		calendarWorkDayPanel.setContent(new FieldWidget(form, KEY_REGULAR_SCHEDULE));

		calendarEventPanel = new FormPanel(form, Localization.getString("administration.workItems.exceptionsPanel"));
		registerChild(calendarEventPanel);
		calendarEventPanel.setContent(new ListFieldWidget(form, "calendarEventElements"));
	}
	
	/**
	 * Any id other than the regular schedule key goes to the exceptions panel.
	 */
	protected Element getFieldContainer(String fieldId) {
		if (fieldId.equals(KEY_REGULAR_SCHEDULE)) {
			return calendarWorkDayPanel.getContentTd();
		} else {
			return calendarEventPanel.getContentTd();
		}
	}

	/**
	 * Every field is treated as a panel editor.
	 */
	public boolean isPanelEditor(String fieldId) {
		return true;
	}

	public void render(IHTMLJsBuilder builder) {
		renderContainerStart(builder);
		calendarWorkDayPanel.render(builder);
		calendarEventPanel.render(builder);
		renderContainerEnd(builder);
	}
}
