/*
 * Defines a working calendar: an identified, named calendar that is either a base calendar or
 * refers to one by ID. It holds an array of working-day entries that can be looked up by weekday
 * or by a long date, together with a working flag. It also counts the working days between two
 * Dates and writes itself out as a DOM Element under a given element.
 */
package com.cydevia.alm.tracker.calendar;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

public interface IWorkingCalendar {
    @NotNull
    String CONFIG_ID = "calendars.config";

    @Nullable
    String getID();

    void setID(@Nullable String id);

    @Nullable
    String getName();

    void setName(@Nullable String name);

    boolean isBaseCalendar();

    void setBaseCalendar(boolean baseCalendar);

    @Nullable
    String getBaseCalendarID();

    void setBaseCalendarID(@Nullable String baseCalendarID);

    @Nullable
    IWorkingCalendar getBaseCalendar();

    @Nullable
    IWorkingDay getWorkingWeekDay(int dayOfWeek, boolean working);

    @Nullable
    IWorkingDay getWorkingDay(long date, boolean working);

    @Nullable
    IWorkingDay[] getWorkingDays(boolean working);

    void setWorkingDays(@Nullable IWorkingDay[] workingDays);

    int numberOfWorkingDays(@NotNull Date start, @NotNull Date end);

    @NotNull
    Element createElement(@NotNull Element dayElement);
}
