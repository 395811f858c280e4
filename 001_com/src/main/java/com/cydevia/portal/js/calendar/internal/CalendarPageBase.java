/*
 * Calendar page whose form is built with the user-calendar flag set to false.
 */
package com.cydevia.portal.js.calendar.internal;

import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;

public class CalendarPageBase extends CalendarPage {
	public CalendarPageBase(JSPageWidgetEnum widgetEnum) {
		super(false, widgetEnum);
	}
}
