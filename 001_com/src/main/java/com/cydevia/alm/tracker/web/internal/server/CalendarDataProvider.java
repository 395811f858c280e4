/*
 * Converts working calendars between the planning model (IWorkingCalendar, IWorkingDay,
 * IWorkingTime) and the JS transfer objects the web client uses. loadCalendarData reads the
 * default calendar and, when a user is given, that user's calendar. If the user has no stored
 * calendar, it builds an empty placeholder instead, and it flags the result read-only when the
 * persistence policy forbids changing the user. saveCalendar goes the other way through the
 * validating transform(JSWorkingCalendar). The three services are looked up once, in static
 * fields, when the class is initialised.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.calendar.IWorkingCalendar;
import com.cydevia.alm.tracker.calendar.IWorkingDay;
import com.cydevia.alm.tracker.calendar.IWorkingTime;
import com.cydevia.alm.tracker.internal.calendar.WorkingCalendar;
import com.cydevia.alm.tracker.internal.calendar.WorkingDay;
import com.cydevia.alm.tracker.internal.calendar.WorkingTime;
import com.cydevia.alm.tracker.web.internal.shared.calendar.CalendarData;
import com.cydevia.alm.tracker.web.internal.shared.calendar.JSCalendarElement;
import com.cydevia.alm.tracker.web.internal.shared.calendar.JSWorkingCalendar;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.portal.server.transformer.UserTransformer;
import com.cydevia.portal.shared.JSDateOnly;
import com.cydevia.portal.shared.JSUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CalendarDataProvider {

    /**
     * These lookups run during class initialisation, so the platform must already offer these
     * services the first time the class is touched.
     */
    private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
    private static ISecurityService securityService = (ISecurityService) PlatformContext.getPlatform().lookupService(ISecurityService.class);
    private static IProjectService projectService = (IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);

    public static CalendarData loadCalendarData(String userId) {
        CalendarData data = new CalendarData();

        // The base calendar is filled before the user check, so even a null userId returns it. It
        // is null when the planning manager has no default calendar, because
        // transform(IWorkingCalendar) maps null to null.
        data.baseCalendar = transform(trackerService.getPlanningManager().getDefaultWorkingCalendar());

        // Without a user, userLabel and userCalendar keep whatever CalendarData gives them by
        // default.
        if (userId == null) {
            return data;
        }

        IUser user = projectService.getUser(userId);
        data.userLabel = transformUser(user).getLabel();

        IWorkingCalendar userCalendar = trackerService.getPlanningManager().getWorkingCalendarForUser(userId, false);
        // The placeholder uses ID "2" and base-calendar ID "1", the same IDs resetCalendars gives
        // its user calendar. Its name and URI are the userId, and it starts with an empty,
        // non-null element list.
        if (userCalendar == null) {
            JSWorkingCalendar newUserCalendar = new JSWorkingCalendar();
            newUserCalendar.setID("2");
            newUserCalendar.setName(userId);
            newUserCalendar.setBaseCalendar(new Boolean(false));
            newUserCalendar.setBaseCalendarID("1");
            newUserCalendar.setUri(newUserCalendar.getName());
            newUserCalendar.setCalendarElements(new ArrayList<JSCalendarElement>());

            data.userCalendar = newUserCalendar;
        } else {
            data.userCalendar = transform(userCalendar);
        }

        if (data.userCalendar != null) {
            // Whether the calendar is editable depends on the policy for the user object itself.
            // setCannotModify marks the transferred calendar so the client can treat it as
            // read-only.
            if (!trackerService.getDataService().getPersistencePolicy().canModifyInstance(user)) {
                data.userCalendar.setCannotModify();
            }
        }

        return data;
    }

    private static JSUser transformUser(IUser user) {
        UserTransformer transformer = new UserTransformer(user);
        // Only the label of the returned JSUser is used by loadCalendarData.
        return (JSUser) transformer.transformToJS(null, true, null, null, true, false, null);
    }

    /**
     * Replaces both calendars with empty ones. The user calendar gets ID "2" and base ID "1" and
     * is named after the current user. The base calendar gets ID "1" and base ID "-1" and is named
     * "global". Each URI equals its name.
     */
    private static void resetCalendars(CalendarData data) {
        JSWorkingCalendar newUserCalendar = new JSWorkingCalendar();
        newUserCalendar.setID("2");
        newUserCalendar.setName(securityService.getCurrentUser());
        newUserCalendar.setBaseCalendar(new Boolean(false));
        newUserCalendar.setBaseCalendarID("1");
        newUserCalendar.setUri(newUserCalendar.getName());
        newUserCalendar.setCalendarElements(new ArrayList<JSCalendarElement>());

        JSWorkingCalendar newBaseCalendar = new JSWorkingCalendar();
        newBaseCalendar.setID("1");
        newBaseCalendar.setName("global");
        newBaseCalendar.setBaseCalendar(new Boolean(true));
        newBaseCalendar.setBaseCalendarID("-1");
        newBaseCalendar.setUri(newBaseCalendar.getName());
        newBaseCalendar.setCalendarElements(new ArrayList<JSCalendarElement>());

        data.userCalendar = newUserCalendar;
        data.baseCalendar = newBaseCalendar;
    }

    /**
     * A null calendar is ignored. Any failure, including an IllegalArgumentException from
     * transform, is logged here with its stack trace and rethrown as a RuntimeException that
     * carries only the fixed message.
     */
    public static void saveCalendar(JSWorkingCalendar calendar, String userId) {
        if (calendar == null) {
            return;
        }
        try {
            trackerService.getPlanningManager().saveWorkingCalendar(userId, transform(calendar));
        } catch (Exception e) {
            Logger.getLogger(CalendarDataProvider.class).error("Unable to save calendar", e);
            throw new RuntimeException("Unable to save calendar");
        }
    }

    /**
     * Calendar ID, name, base flag and base ID are required, and a null in any of them throws
     * IllegalArgumentException. The checks run in that order, so the first missing field is the
     * one reported.
     */
    private static IWorkingCalendar transform(JSWorkingCalendar ic) {
        IWorkingCalendar oc = new WorkingCalendar();
        if (ic.getID() == null)
            throw new IllegalArgumentException("calendar UID is null");
        oc.setID(ic.getID());
        if (ic.getName() == null)
            throw new IllegalArgumentException("calendar name is null");
        oc.setName(ic.getName());
        if (ic.isBaseCalendar() == null)
            throw new IllegalArgumentException("isBaseCalendar is null");
        oc.setBaseCalendar(ic.isBaseCalendar());
        if (ic.getBaseCalendarID() == null)
            throw new IllegalArgumentException("base calendar ID is null");
        oc.setBaseCalendarID(ic.getBaseCalendarID());
        // With a null element list, the calendar is returned with no working days set at all,
        // which differs from an empty array.
        if (ic.getCalendarElements() == null) {
            return oc;
        }

        List<IWorkingDay> workDays = new ArrayList<IWorkingDay>();
        for (Iterator iter = ic.getCalendarElements().iterator(); iter.hasNext();) {
            JSCalendarElement iday = (JSCalendarElement) iter.next();
            IWorkingDay oday = new WorkingDay();
            // Week day and day type are required for each element. Title and both dates are
            // optional, and dates are stored as epoch milliseconds taken from the JSDateOnly's
            // Date.
            if (iday.getWeekDay() == null)
                throw new IllegalArgumentException("week day is null");

            oday.setDay(iday.getWeekDay().intValue());
            if (iday.getDayType() == null)
                throw new IllegalArgumentException("day type is null");

            oday.setDayType(iday.getDayType().intValue());
            if (iday.getTitle() != null)
                oday.setName(iday.getTitle());
            if (iday.getDateFrom() != null)
                oday.setFromDate(iday.getDateFrom().getDate().getTime());
            if (iday.getDateTo() != null)
                oday.setToDate(iday.getDateTo().getDate().getTime());
            // A working time is built only when both bounds are present, and it always becomes a
            // single-element array. If only one bound is set, the day gets no working times.
            if (iday.getTimeFrom() != null && iday.getTimeTo() != null) {
                IWorkingTime time = new WorkingTime();
                time.setFromTime(iday.getTimeFrom().intValue());
                time.setToTime(iday.getTimeTo().intValue());
                IWorkingTime[] times = new IWorkingTime[] { time };
                oday.setWorkingTimes(times);
            }
            workDays.add(oday);
        }
        oc.setWorkingDays((IWorkingDay[]) workDays.toArray(new IWorkingDay[workDays.size()]));

        return oc;
    }

    /**
     * Model-to-JS direction. The calendar URI is the name followed by the ID, so name "global"
     * with ID "1" gives "global1". The element list is always created, even when there are no
     * working days.
     */
    private static JSWorkingCalendar transform(IWorkingCalendar ic) {
        if (ic == null) {
            return null;
        }

        JSWorkingCalendar oc = new JSWorkingCalendar();

        oc.setName(ic.getName());
        oc.setID(ic.getID());
        oc.setUri(ic.getName() + ic.getID());
        oc.setBaseCalendar(new Boolean(ic.isBaseCalendar()));
        oc.setBaseCalendarID(ic.getBaseCalendarID());
        oc.setCalendarElements(new ArrayList<JSCalendarElement>());

        IWorkingDay[] idays = ic.getWorkingDays(false);
        if (idays == null)
            return oc;

        for (IWorkingDay iday : idays) {
            JSCalendarElement oday = new JSCalendarElement();
            oday.setTitle(iday.getName());
            oday.setWeekDay(new Integer(iday.getDay()));
            oday.setDayType(new Integer(iday.getDayType()));
            // A stored date of 0 means that no date is set, so it becomes null, even though
            // parseDate has already been run on it.
            JSDateOnly fromDate = JSDateOnly.parseDate(new Date(iday.getFromDate()));
            oday.setDateFrom(iday.getFromDate() == 0 ? null : fromDate);
            JSDateOnly toDate = JSDateOnly.parseDate(new Date(iday.getToDate()));
            oday.setDateTo(iday.getToDate() == 0 ? null : toDate);
            IWorkingTime[] times = iday.getWorkingTimes();
            // Only the first working time of a day is carried over. A day without working times
            // gets 0 to 0.
            if (times != null && times.length > 0) {
                oday.setTimeFrom(new Integer((int) times[0].getFromTime()));
                oday.setTimeTo(new Integer((int) times[0].getToTime()));
            } else {
                oday.setTimeFrom(new Integer(0));
                oday.setTimeTo(new Integer(0));
            }
            oday.setBase(new Boolean(ic.isBaseCalendar()));
            // The element URI joins the title, the from-millis and the to-millis, with "null" for
            // a missing date. For example, title "Holiday", no start and end 1000 give
            // "Holidaynull1000". A null title also shows up as "null".
            oday.setUri(oday.getTitle() + (oday.getDateFrom() == null ? "null" : oday.getDateFrom().getDate().getTime()) + (oday.getDateTo() == null ? "null" : oday.getDateTo().getDate().getTime()));

            oc.getCalendarElements().add(oday);
        }

        return oc;
    }

}
