// Stand-in for the host's time-of-day value (the date part is ignored).
package com.cydevia.core.util.types;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public final class TimeOnly implements Serializable, Comparable<TimeOnly> {

    private static final long serialVersionUID = 1L;

    /** Milliseconds since midnight. */
    private final long millisOfDay;

    public TimeOnly(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        millisOfDay = ((c.get(Calendar.HOUR_OF_DAY) * 60L + c.get(Calendar.MINUTE)) * 60L + c.get(Calendar.SECOND)) * 1000L
                + c.get(Calendar.MILLISECOND);
    }

    /** The time on 1 January 1970 (local time). */
    public Date getDate() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(1970, Calendar.JANUARY, 1);
        c.add(Calendar.MILLISECOND, (int) millisOfDay);
        return c.getTime();
    }

    @Override
    public int compareTo(TimeOnly o) {
        return Long.compare(millisOfDay, o.millisOfDay);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TimeOnly && ((TimeOnly) o).millisOfDay == millisOfDay;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millisOfDay);
    }

    @Override
    public String toString() {
        long s = millisOfDay / 1000;
        return String.format("%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }
}
