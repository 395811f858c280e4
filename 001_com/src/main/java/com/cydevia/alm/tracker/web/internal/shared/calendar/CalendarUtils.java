/*
 * Shared constants and static helpers that turn the numeric week-day, day-type, time and base-flag
 * values of calendar elements into localized display text. The name arrays are indexed directly by
 * those numbers, so each constant's value doubles as an array position. JSCalendarElement calls
 * these helpers when it renders a table row. All localized arrays are filled once, when the class
 * initializes, by calling Localization.getString.
 */
package com.cydevia.alm.tracker.web.internal.shared.calendar;

import com.cydevia.reina.web.shared.localization.Localization;

public abstract class CalendarUtils {

    /**
     * Week-day codes double as indexes into WEEK_DAY_NAMES: 0 means every day, and 1 to 7 run from
     * Sunday to Saturday.
     */
    public static final int DAY_ALL = 0;
    public static final int DAY_SUN = 1;
    public static final int DAY_MON = 2;
    public static final int DAY_TUE = 3;
    public static final int DAY_WED = 4;
    public static final int DAY_THU = 5;
    public static final int DAY_FRI = 6;
    public static final int DAY_SAT = 7;
    
    public static final String[] WEEK_DAY_NAMES = {
        Localization.getString("calendar.allDays"),
        Localization.getString("calendar.day.sunday"),
        Localization.getString("calendar.day.monday"),
        Localization.getString("calendar.day.tuesday"),
        Localization.getString("calendar.day.wednesday"),
        Localization.getString("calendar.day.thursday"),
        Localization.getString("calendar.day.friday"),
        Localization.getString("calendar.day.saturday")
    };

    /**
     * Upper bound that getWeekDayName checks, matching the eight entries of WEEK_DAY_NAMES.
     */
    public static final int WEEK_DAY_COUNT = 8;

    public static final int DAYTYPE_HOLIDAY = 0;
    public static final int DAYTYPE_NONDEFAULT_WORK = 1;
    public static final int DAYTYPE_OTHER = 2; 
    
    /**
     * Indexed by DAYTYPE_HOLIDAY (0) and DAYTYPE_NONDEFAULT_WORK (1); there are only two entries.
     */
    public static final String[] DAY_TYPE_NAMES = 
    {
        Localization.getString("administration.workItems.timeOff"),
        Localization.getString("administration.workItems.timeWorking")
    };

    /**
     * Bound checked by getDayTypeName, so it accepts only 0 and 1.
     */
    public static final int DAY_TYPE_COUNT = 2;
    
    /**
     * Zero-based and starting with Sunday, so the entry for a DAY_ code is at index code - 1
     * (DAY_MON = 2 gives index 1).
     */
    public static final String[] DAY_NAMES = {
        Localization.getString("calendar.day.sunday"),
        Localization.getString("calendar.day.monday"),
        Localization.getString("calendar.day.tuesday"),
        Localization.getString("calendar.day.wednesday"),
        Localization.getString("calendar.day.thursday"),
        Localization.getString("calendar.day.friday"),
        Localization.getString("calendar.day.saturday")
    };
    
    public static final String[] DAY_NAMES_SHORT = {
        Localization.getString("calendar.day.sun"),
        Localization.getString("calendar.day.mon"),
        Localization.getString("calendar.day.tue"),
        Localization.getString("calendar.day.wed"),
        Localization.getString("calendar.day.thu"),
        Localization.getString("calendar.day.fri"),
        Localization.getString("calendar.day.sat")
    };
    
    public static final int DAY_COUNT = 7;    
    
    public static final String NOT_WORKING_STRING = "";

    /**
     * Returns empty text for null and throws IllegalArgumentException for anything outside 0..7;
     * for example, 2 gives the Monday label.
     */
    public static String getWeekDayName(Integer wDay) {
        if (wDay==null) {
            return "";
        }
        int weekDay = wDay.intValue();
        if (weekDay < 0 || weekDay >= WEEK_DAY_COUNT) {
            throw new IllegalArgumentException("Invalid weekday number");
        } 
        return WEEK_DAY_NAMES[weekDay];
    }

    /**
     * Same pattern as getWeekDayName: null gives empty text, and any value other than 0 or 1
     * throws.
     */
    public static String getDayTypeName(Integer dType) {        
        if (dType==null) {
            return "";
        }
        int dayType = dType.intValue();
        if (dayType < 0  || dayType >= DAY_TYPE_COUNT) {
            throw new IllegalArgumentException("Invalid daytype number");
        }
        return DAY_TYPE_NAMES[dayType];
    }

    /**
     * Reads time as milliseconds and returns zero-padded hours:minutes; 30600000 gives 510
     * minutes, so 30 minutes and 8 hours, which is "08:30". Hours do not wrap at 24, so 90000000
     * gives "25:00". A value under one minute gives "00:00", which is returned as empty text.
     */
    public static String formatTime(int time) {
        // The int division already truncates, so Math.floor changes nothing; the % 60 keeps only
        // the minutes within the current hour.
        int mins = (int) Math.floor((time / (1000*60)) % 60);
        int hours = (int) Math.floor(time / (1000*60*60));
        String result = (hours < 10 ? "0" : "") + hours + ":" + (mins < 10 ? "0" : "") + mins;
        if("00:00".equals(result)) {
            return "";
        } else {
            return result;
        }
    }

    /**
     * Null is treated as zero, so a missing time renders as empty text rather than "00:00".
     */
    public static String formatTime(Integer time) {
        if (time==null) {
            return formatTime(0);
        }
        return formatTime(time.intValue());
    }
    
    /**
     * Only an explicit FALSE selects the user scope; both null and TRUE give the global scope
     * label.
     */
    public static String getScopeName(Boolean isBase) {
        if (isBase!=null && !isBase.booleanValue()) {
            return Localization.getString("calendar.scope.user");
        }
        return Localization.getString("calendar.scope.global");
    }


}
