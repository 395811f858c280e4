/*
 * Calendar page whose form is built with the user-calendar flag set to true.
 */
package com.cydevia.portal.js.calendar.internal;

import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;

public class CalendarPageUser extends CalendarPage {
	public CalendarPageUser(JSPageWidgetEnum widgetEnum) {
		super(true, widgetEnum);
	}
}
