/*
 * Static helpers for working-calendar elements: they split elements into regular weekly days,
 * which have no date range, and dated events, merge a base calendar with a user calendar, parse
 * hour-and-minute text into milliseconds since midnight, and build the week-day and day-type value
 * lists. getWorkingDays is the shared core of both public list getters. checkElementType decides
 * which kind an element is, and findRegularWorkDay uses it to pick the entry for one weekday.
 * Times are counted in milliseconds, built from MINUTE and HOUR.
 */
package com.cydevia.portal.js.calendar.internal;

import com.cydevia.alm.tracker.web.internal.shared.calendar.CalendarUtils;
import com.cydevia.alm.tracker.web.internal.shared.calendar.JSCalendarAllowedValues;
import com.cydevia.alm.tracker.web.internal.shared.calendar.JSCalendarElement;
import com.cydevia.alm.tracker.web.internal.shared.calendar.JSDayType;
import com.cydevia.alm.tracker.web.internal.shared.calendar.JSWeekDay;
import com.cydevia.alm.tracker.web.internal.shared.calendar.JSWorkingCalendar;
import com.cydevia.reina.web.shared.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class CalendarUtilsJS {
	/**
	 * Values are milliseconds; MAX_TIME_VALUE is 24 * 3,600,000 = 86,400,000, the end of a day.
	 */
	public static final int MINUTE = 60000;
	public static final int HOUR = 60 * MINUTE;
	public static final int MAX_TIME_VALUE = 24 * HOUR;

	public static List<JSCalendarElement> getRegularWorkDays(JSWorkingCalendar baseCalendar, JSWorkingCalendar userCalendar) {
		return getWorkingDays(baseCalendar, userCalendar, true);
	}

	public static List<JSCalendarElement> getCalendarEvents(JSWorkingCalendar baseCalendar, JSWorkingCalendar userCalendar) {
		return getWorkingDays(baseCalendar, userCalendar, false);
	}

	/**
	 * With one calendar null, only the other's elements of the requested kind are returned. With
	 * both present, regular days are merged per weekday with the user entry winning, while dated
	 * events are the base list followed by the user list, with no duplicate removal.
	 */
	private static List<JSCalendarElement> getWorkingDays(JSWorkingCalendar baseCalendar, JSWorkingCalendar userCalendar, boolean regularDays) {
		List<JSCalendarElement> workDays = new ArrayList<JSCalendarElement>();
		if (userCalendar == null && baseCalendar == null) {
			return workDays;
		}
		if (userCalendar == null && baseCalendar != null) {
			Iterator iter = baseCalendar.getCalendarElements().iterator();
			while (iter.hasNext()) {
				JSCalendarElement day = (JSCalendarElement) iter.next();
				if (checkElementType(day, regularDays)) {
					workDays.add(day);
				}
			}
			return workDays;
		}
		if (userCalendar != null && baseCalendar == null) {
			Iterator iter = userCalendar.getCalendarElements().iterator();
			while (iter.hasNext()) {
				JSCalendarElement day = (JSCalendarElement) iter.next();
				if (checkElementType(day, regularDays)) {
					workDays.add(day);
				}
			}
			return workDays;
		}
		if (regularDays) {
			// go through all the week-days and get regular work days.
			for (int i = 0; i < 8; i++) {
				JSCalendarElement day = findRegularWorkDay(userCalendar.getCalendarElements(), i);
				if (day != null) {
					workDays.add(day);
				} else {
					day = findRegularWorkDay(baseCalendar.getCalendarElements(), i);
					if (day != null) {
						workDays.add(day);
					}
				}
			}

		} else {
			// here we have to join the user work days and base work days

			// base work days are added to result
			Iterator iter = baseCalendar.getCalendarElements().iterator();
			while (iter.hasNext()) {
				JSCalendarElement day = (JSCalendarElement) iter.next();
				if (checkElementType(day, false)) {
					workDays.add(day);
				}
			}

			// user days are added too
			Iterator iter2 = userCalendar.getCalendarElements().iterator();
			while (iter2.hasNext()) {
				JSCalendarElement day = (JSCalendarElement) iter2.next();
				if (checkElementType(day, false)) {
					workDays.add(day);
				}
			}
		}
		return workDays;
	}

	/**
	 * Returns the first regular (undated) element whose weekday equals dayToFind, or null; dated
	 * elements with the same weekday are skipped.
	 */
	public static JSCalendarElement findRegularWorkDay(List<JSCalendarElement> regularWorkDays, int dayToFind) {
		Iterator iter = regularWorkDays.iterator();
		while (iter.hasNext()) {
			JSCalendarElement workDay = (JSCalendarElement) iter.next();
			if (workDay.getWeekDay().intValue() == dayToFind && checkElementType(workDay, true)) {
				return workDay;
			}
		}
		return null;
	}

	public static boolean checkElementType(JSCalendarElement workDay, boolean regularWorkDay) {
		if (workDay == null) {
			Logger.error("workDay is null");
			return false;
		}
		// An element is regular when both its from and to dates are absent or have time 0. For
		// example, no dates at all gives true, while any set dateFrom with a non-zero time gives
		// false.
		boolean isRegularWorkDay = ((workDay.getDateFrom() == null) || (workDay.getDateFrom().getDate().getTime() == 0)) && ((workDay.getDateTo() == null) || (workDay.getDateTo().getDate().getTime() == 0));
		// True when the element's kind matches the requested kind, so false selects dated events
		// and true selects regular days.
		if (isRegularWorkDay == regularWorkDay) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Converts "H" or "H:M" into milliseconds since midnight; null or blank input gives 0. For
	 * example "08:30" gives 8 * 3,600,000 + 30 * 60,000 = 30,600,000. Two or more colons or a
	 * non-numeric part raise a plain Exception; the range is not checked here, so callers compare
	 * against MAX_TIME_VALUE.
	 */
	public static int parseTime(String time) throws Exception {
		if (time == null || time.trim().length() == 0 || "".equals(time)) {
			return 0;
		}
		String parts[] = time.split(":");
		if (parts.length == 0 || parts.length > 2) {
			throw new Exception();
		}
		try {
			int hours = Integer.parseInt(removeLeadingZeros(parts[0]));
			int result = hours * HOUR;
			if (parts.length > 1) {
				int mins = Integer.parseInt(removeLeadingZeros(parts[1]));
				result += (mins * MINUTE);
			}
			return result;
		} catch (NumberFormatException e) {
			throw new Exception();
		}
	}

	/**
	 * Strips leading '0' characters but always keeps the last character, so "007" gives "7" and
	 * "000" gives "0".
	 */
	public static String removeLeadingZeros(String str) {
		if (str == null) {
			return null;
		}
		int i = 0;
		while (str.charAt(i) == '0' && i < (str.length() - 1)) {
			i++;
		}
		return str.substring(i);
	}

	/**
	 * Builds eight week-day entries with codes 0 to 7 and two day types with codes 0 and 1, each
	 * name taken from the CalendarUtils array at the same index.
	 */
	public static JSCalendarAllowedValues getEnums() {
		List<JSWeekDay> weekDays = new ArrayList<JSWeekDay>();
		weekDays.add(new JSWeekDay(0, CalendarUtils.WEEK_DAY_NAMES[0]));
		weekDays.add(new JSWeekDay(1, CalendarUtils.WEEK_DAY_NAMES[1]));
		weekDays.add(new JSWeekDay(2, CalendarUtils.WEEK_DAY_NAMES[2]));
		weekDays.add(new JSWeekDay(3, CalendarUtils.WEEK_DAY_NAMES[3]));
		weekDays.add(new JSWeekDay(4, CalendarUtils.WEEK_DAY_NAMES[4]));
		weekDays.add(new JSWeekDay(5, CalendarUtils.WEEK_DAY_NAMES[5]));
		weekDays.add(new JSWeekDay(6, CalendarUtils.WEEK_DAY_NAMES[6]));
		weekDays.add(new JSWeekDay(7, CalendarUtils.WEEK_DAY_NAMES[7]));

		List<JSDayType> dayTypes = new ArrayList<JSDayType>();
		dayTypes.add(new JSDayType(0, CalendarUtils.DAY_TYPE_NAMES[0]));
		dayTypes.add(new JSDayType(1, CalendarUtils.DAY_TYPE_NAMES[1]));

		// The casts hold because both lists were created as ArrayList above.
		return new JSCalendarAllowedValues((ArrayList<JSWeekDay>) weekDays, (ArrayList<JSDayType>) dayTypes);
	}
}
