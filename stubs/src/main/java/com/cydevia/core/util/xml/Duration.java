// Stand-in for the host's XML Schema duration ("PnYnMnDTnHnMnS"), read into its parts.
package com.cydevia.core.util.xml;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Duration {

    public static final Duration ZERO = new Duration(0, 0, 0, 0, 0, 0);

    private static final Pattern FORMAT = Pattern.compile(
            "(-)?P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+(?:\\.\\d*)?)S)?)?");

    private final int years;
    private final int months;
    private final int days;
    private final int hours;
    private final int minutes;
    private final double seconds;

    private Duration(int years, int months, int days, int hours, int minutes, double seconds) {
        this.years = years;
        this.months = months;
        this.days = days;
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
    }

    /** Parses the lexical form, e.g. "PT16H0M0S" or "P1DT2H". */
    public Duration(String text) throws DataFormatException {
        Matcher m = FORMAT.matcher(text != null ? text.trim() : "");
        if (!m.matches() || text.trim().endsWith("T") || text.trim().endsWith("P")) {
            throw new DataFormatException("Invalid duration: " + text);
        }
        int sign = m.group(1) != null ? -1 : 1;
        years = sign * toInt(m.group(2));
        months = sign * toInt(m.group(3));
        days = sign * toInt(m.group(4));
        hours = sign * toInt(m.group(5));
        minutes = sign * toInt(m.group(6));
        seconds = sign * (m.group(7) != null ? Double.parseDouble(m.group(7)) : 0);
    }

    private static int toInt(String s) {
        return s != null ? Integer.parseInt(s) : 0;
    }

    public int getYears() {
        return years;
    }

    public int getMonths() {
        return months;
    }

    public int getDays() {
        return days;
    }

    public int getHours() {
        return hours;
    }

    public int getMinutes() {
        return minutes;
    }

    public double getSeconds() {
        return seconds;
    }
}
