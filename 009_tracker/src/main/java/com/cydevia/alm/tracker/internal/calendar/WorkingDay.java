/*
 * One entry of a working calendar, either a recurring weekday rule or, when a TimePeriod gives
 * FromDate/ToDate, a dated entry valid over that range. The constructor reads Name, DayType,
 * DayWorking, the optional TimePeriod and WorkingTimes from a WeekDay element, and createElement
 * writes the same structure back. matchTime decides whether an instant lies inside the period and
 * on the configured weekday.
 */
package com.cydevia.alm.tracker.internal.calendar;

import com.cydevia.alm.tracker.calendar.IWorkingDay;
import com.cydevia.alm.tracker.calendar.IWorkingTime;
import com.cydevia.core.util.xml.DOMHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WorkingDay implements IWorkingDay {

    // Elements Keys
    private static final @NotNull String WEEK_DAY_KEY = "WeekDay";
    private static final @NotNull String DAY_TYPE_KEY = "DayType";
    private static final @NotNull String NAME_KEY = "Name";
    private static final @NotNull String DAY_WORKING_KEY = "DayWorking";
    private static final @NotNull String WORKING_TIMES_KEY = "WorkingTimes";
    private static final @NotNull String WORKING_TIME_KEY = "WorkingTime";
    private static final @NotNull String TIME_PERIOD_KEY = "TimePeriod";
    private static final @NotNull String TIME_PERIOD_FROM_DATE_KEY = "FromDate";
    private static final @NotNull String TIME_PERIOD_TO_DATE_KEY = "ToDate";

    private @Nullable String name;
    /**
     * Read from the DayType element and compared with Calendar.DAY_OF_WEEK; 0 means matchTime
     * applies no weekday restriction.
     */
    private int day;
    /**
     * Read from DayWorking; setDayType accepts only 0, 1 or 2, but the constructor stores whatever
     * integer the XML holds.
     */
    private int dayType;
    /**
     * Epoch milliseconds, where 0 means unset; WorkingCalendar treats a fromDate of 0 as a
     * recurring weekday rule.
     */
    private long fromDate;
    private long toDate;
    private IWorkingTime[] workingTimes;

    /**
     * Each WorkingTime element becomes a WorkingTime; a missing WorkingTimes element gives an
     * empty array, never null.
     */
    private static @NotNull IWorkingTime[] loadWorkingTimes(@NotNull Element weekDayEl) throws ParseException {
        @SuppressWarnings("null")
        Collection<IWorkingTime> workingTimesCol = new ArrayList<>();
        Element workingTimesEl = DOMHelper.getContainedElement(weekDayEl, WORKING_TIMES_KEY);
        if (workingTimesEl != null) {
            for (Element workingTimeEl : DOMHelper.getContainedElements(workingTimesEl, WORKING_TIME_KEY)) {
                workingTimesCol.add(new WorkingTime(workingTimeEl));
            }
        }
        return workingTimesCol.toArray(new IWorkingTime[workingTimesCol.size()]);
    }

    public WorkingDay() {
    }

    public WorkingDay(@NotNull Element weekDayEl) throws ParseException {

        name = CalendarXMLUtils.getSimpleValue(weekDayEl, NAME_KEY);
        // A missing Name becomes empty so createElement never has to write a null name from parsed
        // data.
        if (name == null) {
            name = "";
        }

        // Absent elements default to 0, which for day means "any weekday".
        day = CalendarXMLUtils.getSimpleValueAsInt(weekDayEl, DAY_TYPE_KEY);
        dayType = CalendarXMLUtils.getSimpleValueAsInt(weekDayEl, DAY_WORKING_KEY);

        Element timePeriodEl = DOMHelper.getContainedElement(weekDayEl, TIME_PERIOD_KEY);
        // Without TimePeriod both dates stay 0; a missing FromDate or ToDate inside it leaves just
        // that bound at 0.
        if (timePeriodEl != null) {
            fromDate = CalendarXMLUtils.getSimpleValueAsDateTime(timePeriodEl, TIME_PERIOD_FROM_DATE_KEY);
            toDate = CalendarXMLUtils.getSimpleValueAsDateTime(timePeriodEl, TIME_PERIOD_TO_DATE_KEY);
        }

        this.workingTimes = loadWorkingTimes(weekDayEl);
    }

    @Override
    public int getDay() {
        return this.day;
    }

    @Override
    public void setDay(int day) {
        this.day = day;
    }

    @Override
    public boolean isWorking() {
        // Only 1 counts as working; 0, 2 and any other loaded value do not.
        if (this.dayType == 1) {
            return true;
        }
        return false;
    }

    @Override
    public int getDayType() {
        return this.dayType;
    }

    @Override
    public void setDayType(int dayType) {
        if (dayType == 0 || dayType == 1 || dayType == 2) {
            this.dayType = dayType;
        } else {
            throw new IllegalArgumentException("Invalid value for attribute dayType in class WorkingDay");
        }

    }

    @Override
    public @Nullable String getName() {
        return this.name;
    }

    @Override
    public void setName(@Nullable String name) {
        this.name = name;
    }

    @Override
    public @Nullable IWorkingTime[] getWorkingTimes() {
        return workingTimes;
    }

    @Override
    public void setWorkingTimes(@Nullable IWorkingTime[] times) {
        this.workingTimes = times;
    }

    @Override
    public long getFromDate() {
        return this.fromDate;
    }

    @Override
    public void setFromDate(long date) {
        this.fromDate = date;
    }

    @Override
    public long getToDate() {
        return this.toDate;
    }

    @Override
    public void setToDate(long date) {
        this.toDate = date;

    }

    @Override
    public boolean matchTime(long time) {
        int weekday = this.getDay();
        long from = this.getFromDate();
        long to = this.getToDate();
        // The range applies only when both bounds are set and is inclusive, e.g. from 1000, to
        // 2000: 2000 passes, 2001 fails. A single nonzero bound applies no date check.
        if (from != 0 && to != 0 && (from > time || time > to)) {
            return false;
        }
        if (weekday != 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(time));
            // Weekday of the instant in the default time zone, matching the DAY_OF_WEEK convention
            // used for day.
            int day = calendar.get(Calendar.DAY_OF_WEEK);
            if (weekday != day) {
                return false;
            }
        }
        return true;
    }

    @Override
    public @NotNull Element createElement(@NotNull Element parent) {
        Document doc = parent.getOwnerDocument();

        Element weekDayEl = DOMHelper.createChildElement(parent, WEEK_DAY_KEY);

        Element nameEl = DOMHelper.createChildElement(weekDayEl, NAME_KEY);
        nameEl.appendChild(doc.createTextNode(this.name));

        Element typeEl = DOMHelper.createChildElement(weekDayEl, DAY_TYPE_KEY);
        typeEl.appendChild(doc.createTextNode(String.valueOf(this.day)));

        Element workEl = DOMHelper.createChildElement(weekDayEl, DAY_WORKING_KEY);
        workEl.appendChild(doc.createTextNode(String.valueOf(this.dayType)));

        // WorkingTimes is omitted when empty, which still reloads as an empty array.
        if (this.workingTimes != null && this.workingTimes.length > 0) {
            Element timesEl = DOMHelper.createChildElement(weekDayEl, WORKING_TIMES_KEY);
            for (IWorkingTime workingTime : this.workingTimes) {
                workingTime.createElement(timesEl);
            }
        }

        // Only the day is kept: fromDate is written as its day's T00:00:00 and toDate as
        // T23:59:00. A toDate of 18:00 therefore reloads as 23:59:00 of the same day.
        if (this.fromDate != 0 || this.toDate != 0) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Element periodEl = DOMHelper.createChildElement(weekDayEl, TIME_PERIOD_KEY);
            Element fromEl = DOMHelper.createChildElement(periodEl, TIME_PERIOD_FROM_DATE_KEY);
            fromEl.appendChild(doc.createTextNode(formatter.format(new Date(this.fromDate)) + "T00:00:00"));
            Element toEl = DOMHelper.createChildElement(periodEl, TIME_PERIOD_TO_DATE_KEY);
            toEl.appendChild(doc.createTextNode(formatter.format(new Date(this.toDate)) + "T23:59:00"));
        }

        return weekDayEl;
    }

}
