/*
 * GWT-serializable holder that carries one label and two working calendars, a user calendar and a
 * base calendar, as a single RPC value.
 */
package com.cydevia.alm.tracker.web.internal.shared.calendar;

import com.google.gwt.user.client.rpc.IsSerializable;

public class CalendarData implements IsSerializable {
    public String userLabel;
    public JSWorkingCalendar userCalendar; 
    public JSWorkingCalendar baseCalendar; 

}
