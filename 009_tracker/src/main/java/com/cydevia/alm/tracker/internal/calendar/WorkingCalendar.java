/*
 * Models one working calendar read from a Calendar XML element: ID, name, base flag, the ID of a
 * base calendar and a list of working days. Each working day is either a recurring weekday rule
 * (fromDate 0) or a dated entry (fromDate > 0). A base calendar is resolved by ID through the
 * owning WorkingCalendars registry, so inheritance only works when that registry was passed in.
 * getWorkingDay checks dated entries first, then this calendar's weekday rules, then the base's,
 * and createElement writes the same element structure the constructor reads.
 */
package com.cydevia.alm.tracker.internal.calendar;

import com.cydevia.alm.tracker.calendar.IWorkingCalendar;
import com.cydevia.alm.tracker.calendar.IWorkingDay;
import com.cydevia.core.util.xml.DOMHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WorkingCalendar implements IWorkingCalendar {

    // Elements Keys
    public static final @NotNull String CALENDAR_KEY = "Calendar";
    private static final @NotNull String UID_KEY = "UID";
    private static final @NotNull String NAME_KEY = "Name";
    private static final @NotNull String IS_BASE_CAL_KEY = "IsBaseCalendar";
    private static final @NotNull String BASE_CAL_UID_KEY = "BaseCalendarUID";
    private static final @NotNull String WEEK_DAYS_KEY = "WeekDays";
    private static final @NotNull String WEEK_DAY_KEY = "WeekDay";

    /**
     * Registry used to resolve baseCalendarId; when it is null (no-arg constructor or null
     * argument), getBaseCalendar always returns null.
     */
    private WorkingCalendars workingCalendars;
    private @Nullable String id;
    private @Nullable String name;
    private boolean isBaseCalendar;
    private String baseCalendarId;
    private IWorkingDay[] workingDays;

    /**
     * Collects each WeekDay under WeekDays into an array; a missing WeekDays element gives an
     * empty array, never null.
     */
    private static @NotNull IWorkingDay[] loadWorkingDays(@NotNull Element calendarEl) throws ParseException {

        @SuppressWarnings("null")
        Collection<IWorkingDay> wdays = new ArrayList<>();
        Element weekDaysEl = DOMHelper.getContainedElement(calendarEl, WEEK_DAYS_KEY);
        if (weekDaysEl != null) {
            for (Element weekDayEl : DOMHelper.getContainedElements(weekDaysEl, WEEK_DAY_KEY)) {
                wdays.add(new WorkingDay(weekDayEl));
            }
        }
        return wdays.toArray(new IWorkingDay[wdays.size()]);
    }

    public WorkingCalendar() {
    }

    /**
     * UID and Name are read before the try block so that any failure while loading working days,
     * including date parse or number errors, is rethrown as WorkingCalendarException naming this
     * calendar.
     */
    public WorkingCalendar(@NotNull Element calendarEl, @Nullable WorkingCalendars workingCalendars) {

        this.workingCalendars = workingCalendars;

        id = CalendarXMLUtils.getSimpleValue(calendarEl, UID_KEY);
        name = CalendarXMLUtils.getSimpleValue(calendarEl, NAME_KEY);
        isBaseCalendar = CalendarXMLUtils.getSimpleValueAsBoolean(calendarEl, IS_BASE_CAL_KEY);
        baseCalendarId = CalendarXMLUtils.getSimpleValue(calendarEl, BASE_CAL_UID_KEY);

        try {
            workingDays = loadWorkingDays(calendarEl);
        } catch (Exception e) {
            throw new WorkingCalendarException(this.name, this.id, e);
        }

    }

    @Override
    public @Nullable String getID() {
        return this.id;
    }

    @Override
    public void setID(@Nullable String id) {
        this.id = id;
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
    public boolean isBaseCalendar() {
        return this.isBaseCalendar;
    }

    @Override
    public void setBaseCalendar(boolean isBaseCalendar) {
        this.isBaseCalendar = isBaseCalendar;
    }

    @Override
    public @Nullable String getBaseCalendarID() {
        return this.baseCalendarId;
    }

    @Override
    public void setBaseCalendarID(@Nullable String id) {
        this.baseCalendarId = id;
    }

    /**
     * Looks up the base by ID in the registry; an unknown ID also gives null.
     */
    @Override
    public @Nullable IWorkingCalendar getBaseCalendar() {
        if (workingCalendars != null && baseCalendarId != null) {
            return workingCalendars.getWorkingCalendarById(baseCalendarId);
        }
        return null;
    }

    /**
     * With considerBase, returns a new array of this calendar's days followed by the base's own
     * days (the base is asked with false, so only one level is followed). It returns null when
     * this calendar has no day array, even if the base has days. Without considerBase, the
     * internal array itself is returned.
     */
    @Override
    public @Nullable IWorkingDay[] getWorkingDays(boolean considerBase) {
        if (considerBase) {
            if (workingDays != null) {
                @SuppressWarnings("null")
                Collection<IWorkingDay> all = new ArrayList<>();
                all.addAll(Arrays.asList(workingDays));
                IWorkingCalendar base = getBaseCalendar();
                if (base != null) {
                    all.addAll(Arrays.asList(base.getWorkingDays(false)));
                }
                return all.toArray(new IWorkingDay[all.size()]);
            }
            return null;
        }
        return workingDays;
    }

    @Override
    public void setWorkingDays(@Nullable IWorkingDay[] days) {
        this.workingDays = days;
    }

    @Override
    public @Nullable IWorkingDay getWorkingDay(long time, boolean considerBase) {

        IWorkingDay[] otherDays = getWorkingDays(considerBase);

        // check other days
        if (otherDays != null) {
            for (IWorkingDay otherDay : otherDays) {
                if (otherDay.getFromDate() > 0 && otherDay.matchTime(time)) {
                    return otherDay;
                }
            }
        }

        // then check week day
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));
        int day = calendar.get(Calendar.DAY_OF_WEEK);

        return getWorkingWeekDay(day, considerBase);

    }

    @Override
    @SuppressWarnings("null")
    public @Nullable IWorkingDay getWorkingWeekDay(int day, boolean considerBase) {

        // Only this calendar's own days are searched here, so its weekday rules take precedence
        // over the base's, which are consulted below.
        IWorkingDay[] workingDays = getWorkingDays(false);

        if (workingDays != null) {
            for (IWorkingDay workingDay : workingDays) {
                // fromDate == 0 marks a recurring rule; day holds Calendar.DAY_OF_WEEK values.
                if (workingDay.getFromDate() == 0 && workingDay.getDay() == day) {
                    return workingDay;
                }
            }
        }

        if (considerBase) {
            IWorkingCalendar base = getBaseCalendar();
            if (base != null) {
                // Passing false keeps the search to one level of base calendar.
                return base.getWorkingWeekDay(day, false);
            }
        }

        return null;

    }

    @Override
    public int numberOfWorkingDays(@NotNull Date startDate, @NotNull Date endDate) {
        // The counting rules live in WorkingDayCalculator, which receives this calendar for its
        // lookups.
        return new WorkingDayCalculator(this).numberOfWorkingDays(startDate, endDate);
    }

    @Override
    public @NotNull Element createElement(@NotNull Element parent) {
        Document doc = parent.getOwnerDocument();

        Element calendarEl = DOMHelper.createChildElement(parent, CALENDAR_KEY);

        Element idEl = DOMHelper.createChildElement(calendarEl, UID_KEY);
        idEl.appendChild(doc.createTextNode(String.valueOf(this.id)));

        Element nameEl = DOMHelper.createChildElement(calendarEl, NAME_KEY);
        nameEl.appendChild(doc.createTextNode(this.name));

        Element isBaseEl = DOMHelper.createChildElement(calendarEl, IS_BASE_CAL_KEY);
        isBaseEl.appendChild(doc.createTextNode(this.isBaseCalendar ? "1" : "0"));

        Element baseEl = DOMHelper.createChildElement(calendarEl, BASE_CAL_UID_KEY);
        baseEl.appendChild(doc.createTextNode(String.valueOf(this.baseCalendarId)));

        Element weekDaysEl = DOMHelper.createChildElement(calendarEl, WEEK_DAYS_KEY);
        // WeekDays is always written, even when empty, so a reload yields an empty array rather
        // than null.
        if (this.workingDays != null && this.workingDays.length > 0) {
            for (IWorkingDay workingDay : this.workingDays) {
                workingDay.createElement(weekDaysEl);
            }
        }

        return calendarEl;
    }

}
