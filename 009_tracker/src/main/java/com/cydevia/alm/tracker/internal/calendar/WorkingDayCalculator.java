package com.cydevia.alm.tracker.internal.calendar;

import com.cydevia.alm.tracker.calendar.IWorkingCalendar;
import com.cydevia.alm.tracker.calendar.IWorkingDay;

import java.util.Calendar;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Counts working days of a calendar, including its base calendar. A day is working unless the
 * calendar names it non-working; without a calendar every day is working.
 */
public class WorkingDayCalculator {

    @Nullable
    private final IWorkingCalendar calendar;

    public WorkingDayCalculator(@Nullable IWorkingCalendar calendar) {
        this.calendar = calendar;
    }

    public boolean isWorkingDay(@NotNull Date date) {
        if (calendar == null) {
            return true;
        }
        // A day the calendar returns no entry for (null) counts as working.
        IWorkingDay day = calendar.getWorkingDay(date.getTime(), true);
        return day == null || day.isWorking();
    }

    /**
     * Counts the working days from the day of start to the day of end, both included; 0 when end
     * lies before start.
     */
    public int numberOfWorkingDays(@NotNull Date start, @NotNull Date end) {
        // Both ends are cut to midnight, so times of day do not matter: Mon 17:00 to Wed 09:00
        // counts Mon, Tue and Wed. The loop steps one day at a time.
        Calendar day = startOfDay(start);
        Calendar last = startOfDay(end);
        int count = 0;
        while (!day.after(last)) {
            if (isWorkingDay(day.getTime())) {
                count++;
            }
            day.add(Calendar.DATE, 1);
        }
        return count;
    }

    /**
     * The share of the working days from start to end that have passed by the given date: 0 on or
     * before the start, 1 after the end.
     */
    public float spentTimeRatio(@NotNull Date start, @NotNull Date date, @NotNull Date end) {
        if (!date.after(start)) {
            return 0;
        }
        if (date.after(end)) {
            return 1;
        }
        int total = numberOfWorkingDays(start, end);
        // A span without working days returns 0 rather than dividing by zero.
        if (total == 0) {
            return 0;
        }
        // Only working days before the day of date count as spent: with start Mon, end Fri, all
        // working, date Wed 10:00 counts Mon and Tue, giving 2 / 5 = 0.4.
        Calendar dayBefore = startOfDay(date);
        dayBefore.add(Calendar.DATE, -1);
        return (float) numberOfWorkingDays(start, dayBefore.getTime()) / total;
    }

    @NotNull
    private static Calendar startOfDay(@NotNull Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

}
