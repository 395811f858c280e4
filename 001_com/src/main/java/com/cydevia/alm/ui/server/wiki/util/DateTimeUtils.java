package com.cydevia.alm.ui.server.wiki.util;

import com.cydevia.platform.i18n.Localization;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Interval;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Seconds;
import org.joda.time.Weeks;
import org.joda.time.Years;

/**
 * Date and time expressions.
 */
public class DateTimeUtils {

    /**
     * Returns string representation of interval between two dates.
     * @param start start date
     * @param end end date
     * @return String expression of interval between dates
     */
    public static String getDifferenceTime(@Nullable Date start, @Nullable Date end) {
        return getDifferenceTime(start, end, null);
    }

    /**
     * Returns string representation of interval between two dates using custom i18n format.
     * @param start start date
     * @param end end date
     * @param localizationKey custom i18n format (ie. custom.format = "{0} {1} ago")  
     * @return String expression of interval between dates
     */
    public static String getDifferenceTime(@Nullable Date start, @Nullable Date end, @Nullable String localizationKey) {
        if (start == null || end == null) {
            return Localization.getString("calendar.duration.unknownTime");
        }
        // Interval requires end not to be before start; reversed dates fail here.
        Interval interval = new Interval(start.getTime(), end.getTime());

        int seconds = Seconds.secondsIn(interval).getSeconds();
        if (seconds < 60) {
            return localeMessage("second", seconds, localizationKey);
        }
        int minutes = Minutes.minutesIn(interval).getMinutes();
        if (minutes < 60) {
            return localeMessage("minute", minutes, localizationKey);
        }
        int hours = Hours.hoursIn(interval).getHours();
        if (hours < 24) {
            return localeMessage("hour", hours, localizationKey);
        }
        int days = Days.daysIn(interval).getDays();
        if (days < 7) {
            return localeMessage("day", days, localizationKey);
        }
        int weeks = Weeks.weeksIn(interval).getWeeks();
        int months = Months.monthsIn(interval).getMonths();
        // Weeks are used only under 5 and before a full calendar month passes, so 30 days within
        // one month reads as 4 weeks.
        if (weeks < 5 && months == 0) {
            return localeMessage("week", weeks, localizationKey);
        }

        if (months < 12) {
            return localeMessage("month", months, localizationKey);
        }
        // Reached only at 12 or more months, so years is at least 1.
        int years = Years.yearsIn(interval).getYears();

        return localeMessage("year", years, localizationKey);
    }

    private static String localeMessage(@NotNull String unit, int number, @Nullable String localizationKey) {
        // Zero and one both take the singular key, so 0 seconds uses "second".
        if (number > 1) {
            unit = unit + "s";
        }
        String localizedUnit = Localization.getString("calendar.duration." + unit);
        // The format receives the number as {0} and the localized unit as {1}.
        return Localization.getString(localizationKey == null ? "calendar.duration.format" : localizationKey, new String[]{number + "", localizedUnit});
    }
}
