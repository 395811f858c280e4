/*
 * Replaces every $today...$ token in a query with a date written as year, two-digit month and
 * two-digit day, with no separators. A bare token gives the current date, while an offset such as
 * -3d or +2w moves it by days, weeks, months or years. A token that cannot be read is left as it
 * was, and results are never re-sorted.
 */
package com.cydevia.alm.tracker.internal.queries;

import com.cydevia.platform.persistence.spi.IQueryExpander;
import com.cydevia.subterra.base.SubterraURI;

import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CurrentDateQueryExpander implements IQueryExpander {

    /**
     * Matches from $today up to the next $, so one token cannot span another.
     */
    private Pattern pattern = Pattern.compile("\\$today[^$]*\\$");

    private static final String TODAY = "today";

    public String expandQuery(String index, String query) {

        if (query == null)
            return query;
        StringBuffer buff = new StringBuffer();
        int idx = 0;
        Matcher matcher = pattern.matcher(query);
        while (matcher.find()) {
            buff.append(query.substring(idx, matcher.start()));
            buff.append(transformCurrentDate(matcher.group()));
            idx = matcher.end();
        }
        buff.append(query.substring(idx, query.length()));
        return buff.toString();
    }

    private String transformCurrentDate(String query) {

        // Takes the text between today and the last $. For example, $today - 3 d$ gives " - 3 d",
        // and removing spaces leaves -3d.
        String next = query.substring(query.indexOf(TODAY) + TODAY.length(), query.lastIndexOf("$"));
        next = next.replaceAll(" ", "");

        Calendar c = Calendar.getInstance();

        if ("".equals(next)) {
            // current date
            return new StringBuilder().append(c.get(Calendar.YEAR)).append(getMonth(c)).append(getDay(c)).toString();
        }

        // Drops the leading sign character, and the count is everything but the last character, so
        // -3d yields count 3 with unit letter d.
        next = next.substring(1);

        Calendar c2 = Calendar.getInstance();
        int count = 0;

        try {
            count = Integer.parseInt(next.substring(0, next.length() - 1));
        } catch (Exception e) {
            // A missing or non-numeric count leaves the token untouched, for instance $today-d$.
            return query;
        }

        // The direction comes from a minus anywhere in the token, and without one the offset is
        // added; the unit is the first of d, w, m, y found, and any other letter leaves the token
        // unchanged.
        if (query.contains("-")) {
            if (next.contains("d")) {
                // The default lenient calendar normalises out-of-range values, so going back 3
                // days from the 2nd lands on the second-to-last day of the previous month.
                c2.set(Calendar.DATE, c.get(Calendar.DATE) - count);
            } else if (next.contains("w")) {
                c2.set(Calendar.WEEK_OF_YEAR, c.get(Calendar.WEEK_OF_YEAR) - count);
            } else if (next.contains("m")) {
                c2.add(Calendar.MONTH, -count);
            } else if (next.contains("y")) {
                c2.set(Calendar.YEAR, c.get(Calendar.YEAR) - count);
            } else {
                return query;
            }
        } else {
            if (next.contains("d")) {
                c2.set(Calendar.DATE, c.get(Calendar.DATE) + count);
            } else if (next.contains("w")) {
                c2.set(Calendar.WEEK_OF_YEAR, c.get(Calendar.WEEK_OF_YEAR) + count);
            } else if (next.contains("m")) {
                c2.add(Calendar.MONTH, count);
            } else if (next.contains("y")) {
                c2.set(Calendar.YEAR, c.get(Calendar.YEAR) + count);
            } else {
                return query;
            }
        }
        return new StringBuilder().append(c2.get(Calendar.YEAR)).append(getMonth(c2)).append(getDay(c2)).toString();
    }

    private String getMonth(Calendar c) {
        String s = new StringBuilder().append(c.get(Calendar.MONTH) + 1).toString();
        // Pads to two digits, and adds 1 because Calendar months start at 0.
        return s.length() == 1 ? new StringBuilder().append("0").append(s).toString() : s;
    }

    private String getDay(Calendar c) {
        String s = new StringBuilder().append(c.get(Calendar.DATE)).toString();
        return s.length() == 1 ? new StringBuilder().append("0").append(s).toString() : s;
    }

    public List<SubterraURI> sortResult(String index, List<SubterraURI> result, String sort) {
        // no sort needed
        return result;
    }

}
