/*
 * Unchecked exception for a calendar whose XML could not be loaded, naming it by Name and UID and
 * keeping the underlying cause.
 */
package com.cydevia.alm.tracker.internal.calendar;

import java.text.MessageFormat;

public class WorkingCalendarException extends RuntimeException {

    private static final long serialVersionUID = 2565614859591146848L;

    public WorkingCalendarException(String calendarName, String calendarId, Throwable cause) {
        super("Calendar " + calendarToString(calendarName, calendarId) + " is malformed", cause);
    }

    private static String calendarToString(String calendarName, String calendarId) {
        // Doubled quotes are MessageFormat's escape for a literal quote; a null name or ID prints
        // as empty, e.g. "Calendar with Name 'Std' and UID '' is malformed".
        String pattern = "with Name ''{0}'' and UID ''{1}''";
        String name = calendarName != null ? calendarName : "";
        String id = calendarId != null ? calendarId : "";
        return MessageFormat.format(pattern, (Object[]) new String[] { name, id });
    }
}
