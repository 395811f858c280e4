/*
 * Decides whether an epoch-millisecond instant falls outside working hours and moves an instant to
 * the nearest working-time boundary. Working time is each weekday, in the default time zone of
 * Calendar, between millisecond-of-day offsets held in boundaries; Saturday and Sunday are never
 * working time. Both public methods compare instants against these offsets through isTimeBetween
 * and isTimeBefore, which in turn rely on setTime.
 */
package com.cydevia.alm.tracker.internal.planning;

import java.util.Calendar;
import java.util.Date;

public class DefaultHourWorkingTimeDefinition implements IWorkingTimeDefinition {

    /**
     * Millisecond offsets from midnight; inVacancy reads them as start/finish pairs.
     */
    private long[] boundaries;

    public DefaultHourWorkingTimeDefinition(long start, long finish) {
        boundaries = new long[] { start, finish };
    }

    @Override
    public boolean inVacancy(long time1) {
        Calendar time = Calendar.getInstance();
        time.setTime(new Date(time1));
        int dayOfWeek = time.get(Calendar.DAY_OF_WEEK);
        if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
            return true;
        } else {
            // Steps by two, so each pair forms a half-open working interval; with 9:00–17:00,
            // 17:00 itself counts as vacancy.
            for (int i = 0; i < boundaries.length; i = i + 2) {
                if (isTimeBetween(time, boundaries[i], boundaries[i + 1])) {
                    return false;
                }
            }
            return true;
        }
    }

    @Override
    public long shiftToBoundary(long time1, boolean timeIsEnd) {
        Calendar time = Calendar.getInstance();
        time.setTime(new Date(time1));
        Calendar result = Calendar.getInstance();
        result.setTime(time.getTime());
        int dayOfWeek = time.get(Calendar.DAY_OF_WEEK);
        if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
            if (timeIsEnd) {
                setTime(result, 0);
            } else {
                result.add(Calendar.DAY_OF_MONTH, 1);
                setTime(result, 0);
            }
        } else {
            // Before the first boundary, an end moves back to that day's midnight and a start
            // moves forward to the first boundary.
            if (isTimeBetween(time, 0, boundaries[0])) {
                if (timeIsEnd) {
                    setTime(result, 0);
                } else {
                    setTime(result, boundaries[0]);
                }
            }
            int i = 0;
            for (; i < boundaries.length - 1; i++) {
                if (isTimeBetween(time, boundaries[i], boundaries[i + 1])) {
                    if (timeIsEnd) {
                        setTime(result, boundaries[i]);
                    } else {
                        setTime(result, boundaries[i + 1]);
                    }
                    break;
                }
            }
            // At or after the last boundary, an end moves back to it and a start moves to the
            // following day's midnight.
            if (!isTimeBefore(time, boundaries[boundaries.length - 1])) {
                if (timeIsEnd) {
                    setTime(result, boundaries[boundaries.length - 1]);
                } else {
                    result.add(Calendar.DAY_OF_MONTH, 1);
                    setTime(result, 0);
                }
            }
        }
        return result.getTime().getTime();
    }

    private void setTime(Calendar calendar, long time) {
        // Example: 34200000 gives 9 hours, leaving 1800000, which is 30 minutes, 0 seconds and 0
        // milliseconds, so 9:30:00.000.
        int hours = (int) (time / 3600000);
        time %= 3600000;
        int minutes = (int) (time / 60000);
        time -= (minutes * 60000);
        int seconds = (int) (time / 1000);
        int millis = (int) (time - (seconds * 1000));
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, seconds);
        calendar.set(Calendar.MILLISECOND, millis);

    }

    private boolean isTimeBetween(Calendar calendar, long time1, long time2) {
        // Treats time2 <= time1 as an empty interval.
        if (time2 - time1 - 1 < 0) { // check if interval is empty
            return false;
        }
        return !isTimeBefore(calendar, time1) && isTimeBefore(calendar, time2);
    }

    private boolean isTimeBefore(Calendar calendar, long time) {
        Calendar tmp = Calendar.getInstance();
        // Copies the calendar's date so only its time of day is replaced before comparing.
        tmp.setTime(calendar.getTime());
        setTime(tmp, time);
        return calendar.before(tmp);
    }

}
