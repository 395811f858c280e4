/*
 * Describes one calendar day entry: a day number, a name, one of the three day-type codes,
 * optional working-time intervals and a from/to range held as longs. matchTime tests a long time
 * against the entry, and createElement writes the entry into a DOM element.
 */
package com.cydevia.alm.tracker.calendar;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

public interface IWorkingDay {
    int DAY_TYPE_HOLIDAY = 0;

    int DAY_TYPE_WORKING = 1;

    int DAY_TYPE_OTHER = 2;

    int getDay();

    void setDay(int day);

    boolean isWorking();

    @Nullable
    String getName();

    void setName(@Nullable String name);

    int getDayType();

    void setDayType(int dayType);

    @Nullable
    IWorkingTime[] getWorkingTimes();

    void setWorkingTimes(@Nullable IWorkingTime[] workingTimes);

    long getFromDate();

    void setFromDate(long fromDate);

    long getToDate();

    void setToDate(long toDate);

    boolean matchTime(long time);

    @NotNull
    Element createElement(@NotNull Element weekElement);
}
