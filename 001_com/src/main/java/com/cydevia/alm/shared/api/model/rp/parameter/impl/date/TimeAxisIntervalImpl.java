package com.cydevia.alm.shared.api.model.rp.parameter.impl.date;

import com.cydevia.alm.shared.api.model.rp.parameter.TimeAxisInterval;
import com.cydevia.alm.shared.api.model.rp.parameter.TimeAxisPoint;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Interval between two time axis points whose Lucene date query is computed once in the
 * constructor, so start and end must not change afterwards.
 */
public class TimeAxisIntervalImpl implements TimeAxisInterval {

    private final @NotNull TimeAxisPoint start;
    private final @NotNull TimeAxisPoint end;
    private final @NotNull String luceneQuery;

    public TimeAxisIntervalImpl(@NotNull TimeAxisPoint start, @NotNull TimeAxisPoint end) {
        this.start = start;
        this.end = end;
        this.luceneQuery = createLuceneQueryForInterval();
    }

    private String createLuceneQueryForInterval() {
        // Uses the default time zone when splitting the dates into days.
        Date startDate = start().date();
        // The start day itself is excluded: the query begins on the day after start. For start Jan
        // 1 and end Jan 5 it reads [20240102 TO 20240105], both ends inclusive.
        String from = formatDate(new Date(startDate.getYear(), startDate.getMonth(), startDate.getDate() + 1));
        String to = formatDate(end().date());
        // When start is exactly one day before end the range collapses to one day and the query
        // becomes a prefix such as 20240105*.
        if (from.equals(to)) {
            return from + '*'; // a single day is matched by prefix instead of a range
        }
        return '[' + from + " TO " + to + ']';
    }

    private @NotNull String formatDate(@NotNull Date date) {
        // Built from the date fields as yyyyMMdd, because java.text is not available in the browser client.
        String formatted = String.valueOf((date.getYear() + 1900) * 10000 + (date.getMonth() + 1) * 100 + date.getDate());
        while (formatted.length() < 8) {
            formatted = '0' + formatted;
        }
        return formatted;
    }

    @Override
    public @NotNull TimeAxisPoint start() {
        return start;
    }

    @Override
    public @NotNull TimeAxisPoint end() {
        return end;
    }

    @Override
    public @NotNull String asLuceneQuery() {
        return luceneQuery;
    }

}
