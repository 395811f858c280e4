// Stand-in for the host's date helpers.
package com.cydevia.core.util;

import java.util.Calendar;
import java.util.Date;

public final class DateUtils {

    private DateUtils() {
    }

    /** The same time one calendar day earlier. */
    public static Date prevDay(Date date) {
        return addDays(date, -1);
    }

    /** The same time one calendar day later. */
    public static Date nextDay(Date date) {
        return addDays(date, 1);
    }

    private static Date addDays(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** Sets the time of the calendar to the start of its day; returns the same calendar. */
    public static java.util.Calendar clearTime(java.util.Calendar calendar) {
        calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
        calendar.set(java.util.Calendar.MINUTE, 0);
        calendar.set(java.util.Calendar.SECOND, 0);
        calendar.set(java.util.Calendar.MILLISECOND, 0);
        return calendar;
    }

    /** Whether the date lies at the start of its day (a date without time). */
    public static boolean isDateOnly(Date date) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(java.util.Calendar.HOUR_OF_DAY) == 0 && calendar.get(java.util.Calendar.MINUTE) == 0
                && calendar.get(java.util.Calendar.SECOND) == 0 && calendar.get(java.util.Calendar.MILLISECOND) == 0;
    }

    /** Seconds with at most two decimals, e.g. "1.5". */
    public static String formatSeconds(float seconds) {
        return new java.text.DecimalFormat("0.##", java.text.DecimalFormatSymbols.getInstance(java.util.Locale.ENGLISH)).format(seconds);
    }

    /** The date as in mail headers, e.g. "Sat, 12 Dec 2026 13:00:00 +0000". */
    public static String formatRFC2822DateTime(Date date) {
        return new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", java.util.Locale.US).format(date);
    }
}
