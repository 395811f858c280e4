// Stand-in for the host's duration type: days, hours and minutes as in "1d 4h", "1/2d", "2.5h", "30 min"; a day has 8 hours unless the setting alm.hoursPerDay says otherwise.
package com.cydevia.core.util.types.duration;

import java.io.Serializable;
import java.util.Locale;

public class DurationTime implements Serializable, Comparable<DurationTime>, Cloneable {

    private static final long MILLIS_PER_HOUR = 3600000L;

    private double days;
    private double hours;
    private double minutes;

    public DurationTime(double days, double hours, double minutes) {
        this.days = days;
        this.hours = hours;
        this.minutes = minutes;
    }

    public static long getMillisPerDay() {
        return Integer.getInteger("alm.hoursPerDay", 8) * MILLIS_PER_HOUR;
    }

    /** Parses the text; null or blank gives null. */
    public static DurationTime fromString(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        double d = 0, h = 0, m = 0;
        String s = text.trim().toLowerCase(Locale.ENGLISH).replaceAll("(\\d)\\s+(min|m|h|d)\\b", "$1$2");
        boolean negative = s.startsWith("-");
        if (negative) {
            s = s.substring(1).trim();
        }
        for (String part : s.split("\\s+")) {
            if (part.endsWith("min")) {
                m += number(part.substring(0, part.length() - 3), text);
            } else if (part.endsWith("m")) {
                m += number(part.substring(0, part.length() - 1), text);
            } else if (part.endsWith("d")) {
                d += number(part.substring(0, part.length() - 1), text);
            } else if (part.endsWith("h")) {
                h += number(part.substring(0, part.length() - 1), text);
            } else {
                h += number(part, text);
            }
        }
        return negative ? new DurationTime(-d, -h, -m) : new DurationTime(d, h, m);
    }

    private static double number(String s, String text) {
        try {
            int slash = s.indexOf('/');
            if (slash >= 0) {
                return Double.parseDouble(s.substring(0, slash)) / Double.parseDouble(s.substring(slash + 1));
            }
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a valid duration: " + text);
        }
    }

    public static DurationTime fromHours(float hours) {
        return new DurationTime(0, hours, 0);
    }

    /** The length in milliseconds, a day counting as the given length. */
    public long getLength(long oneDayLength) {
        return Math.round(days * oneDayLength + hours * MILLIS_PER_HOUR + minutes * 60000L);
    }

    /** The length in milliseconds, a day counting as {@link #getMillisPerDay()}. */
    public long getLength() {
        return getLength(getMillisPerDay());
    }

    public float getHours() {
        return getLength() / (float) MILLIS_PER_HOUR;
    }

    @Override
    public int compareTo(DurationTime other) {
        return Long.compare(getLength(), other.getLength());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DurationTime && ((DurationTime) obj).getLength() == getLength();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(getLength());
    }

    /** As "1d 4h", "30min"; whole days are counted out of the hours. */
    @Override
    public String toString() {
        long length = getLength();
        StringBuilder sb = new StringBuilder();
        if (length < 0) {
            sb.append('-');
            length = -length;
        }
        long perDay = getMillisPerDay();
        long d = length / perDay;
        length %= perDay;
        double h = length / (double) MILLIS_PER_HOUR;
        if (d > 0) {
            sb.append(d).append('d');
        }
        if (h > 0 || d == 0) {
            if (d > 0) {
                sb.append(' ');
            }
            if (h == Math.rint(h)) {
                sb.append((long) h).append('h');
            } else if (h < 1 && Math.rint(h * 60) == h * 60) {
                sb.append((long) (h * 60)).append("min");
            } else {
                sb.append(h).append('h');
            }
        }
        return sb.toString();
    }

    /** The length in milliseconds (as {@link #getLength()}). */
    public long getMillis() {
        return getLength();
    }

    /** A copy that add and toCollapsedForm may change without changing this one. */
    @Override
    public Object clone() {
        return new DurationTime(days, hours, minutes);
    }

    /** Adds the other duration's days, hours and minutes to this one. */
    public void add(DurationTime other) {
        days += other.days;
        hours += other.hours;
        minutes += other.minutes;
    }

    /** Counts the length out again as whole days (of the given length) and the hours left. */
    public void toCollapsedForm(long oneDayLength) {
        long length = getLength(oneDayLength);
        days = length / oneDayLength;
        hours = (length % oneDayLength) / (double) MILLIS_PER_HOUR;
        minutes = 0;
    }

    /** A zero duration in the units (of DurationTimeFactory: "d", "h", "m"); collapsed: counted out as whole days and hours when shown. */
    public DurationTime(String[] units, boolean collapsed) {
        this(0, 0, 0);
        this.units = units;
    }

    private String[] units = { "d", "h", "m" };

    /** Sets the amount of each unit (in the order of the units; null: none). */
    public void setCoefficients(Fraction[] coefficients) {
        days = 0;
        hours = 0;
        minutes = 0;
        for (int i = 0; i < coefficients.length && i < units.length; i++) {
            double value = coefficients[i] == null ? 0 : coefficients[i].doubleValue();
            if ("d".equals(units[i])) {
                days = value;
            } else if ("h".equals(units[i])) {
                hours = value;
            } else if ("m".equals(units[i])) {
                minutes = value;
            }
        }
    }
}
