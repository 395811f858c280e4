// Stand-in for the host's query helpers.
package com.cydevia.platform.persistence;

public interface IQueryHelper {

    /** The text with the query syntax characters escaped by backslashes. */
    String escapeQueryPart(String text);

    /** Both queries joined by AND; a null or blank one drops out (null when both do). */
    String andQuery(String queryA, String queryB);

    /** A range of days for a date field, "[yyyyMMdd TO yyyyMMdd]"; a null end is open ("*"). */
    default String fromToDateOnlyQuery(java.util.Date from, java.util.Date to) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyyMMdd");
        return "[" + (from == null ? "*" : f.format(from)) + " TO " + (to == null ? "*" : f.format(to)) + "]";
    }

    /** The query for objects whose field has the value ("field:value", the value escaped). */
    String fieldQuery(String field, String value);

    /** Either query; an empty one is left out. */
    String orQuery(String queryA, String queryB);

    /** A day as the queries write it ("yyyyMMdd"). */
    default String formatDateOnly(java.util.Date date) {
        return new java.text.SimpleDateFormat("yyyyMMdd").format(date);
    }

    /** The text as a quoted literal of a SQL query ('' for '). */
    String escapeQueryForSQL(String text);

    /** The objects the query does not find. */
    String negateQuery(String query);

    /** A date as the queries compare dates (the stand-in's queries compare days: "yyyyMMdd"). */
    default String formatDate(java.util.Date date) {
        return formatDateOnly(date);
    }
}
