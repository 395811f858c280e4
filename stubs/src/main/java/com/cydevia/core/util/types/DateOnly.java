// Stand-in for the host's calendar date without time (yyyy-MM-dd).
package com.cydevia.core.util.types;

import java.io.Serializable;
import java.time.LocalDate;

public final class DateOnly implements Serializable, Comparable<DateOnly> {

    private static final long serialVersionUID = 1L;

    private final LocalDate date;

    public DateOnly(LocalDate date) {
        this.date = date;
    }

    @Override
    public int compareTo(DateOnly o) {
        return date.compareTo(o.date);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DateOnly && date.equals(((DateOnly) o).date);
    }

    @Override
    public int hashCode() {
        return date.hashCode();
    }

    @Override
    public String toString() {
        return date.toString();
    }

    /** The day of the date in the default time zone. */
    public DateOnly(java.util.Date date) {
        this(date.toInstant().atZone(java.time.ZoneId.systemDefault()).toLocalDate());
    }

    /** The start of the day in the default time zone. */
    public java.util.Date getDate() {
        return java.util.Date.from(date.atStartOfDay(java.time.ZoneId.systemDefault()).toInstant());
    }

    /** Reads the form of toString ("yyyy-MM-dd"). */
    public static DateOnly parse(String text) throws java.text.ParseException {
        try {
            return new DateOnly(LocalDate.parse(text));
        } catch (java.time.format.DateTimeParseException e) {
            throw new java.text.ParseException(e.getMessage(), e.getErrorIndex());
        }
    }
}
