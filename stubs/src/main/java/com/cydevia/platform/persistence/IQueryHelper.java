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

    /** The query with its keywords replaced: "$today$" (or "$today-7d$", "$today+1d$") by the date, "$[user.id]" by the current user's id. */
    default String expandKeywords(String query) {
        if (query == null) {
            return null;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\$today(([+-])(\\d+)d)?\\$").matcher(query);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            java.util.Calendar c = java.util.Calendar.getInstance();
            if (m.group(1) != null) {
                int days = Integer.parseInt(m.group(3));
                c.add(java.util.Calendar.DAY_OF_MONTH, "-".equals(m.group(2)) ? -days : days);
            }
            m.appendReplacement(sb, formatDateOnly(c.getTime()));
        }
        m.appendTail(sb);
        String result = sb.toString();
        if (result.contains("$[user.id]")) {
            com.cydevia.platform.security.ISecurityService security = com.cydevia.platform.core.PlatformContext.getPlatform()
                    .lookupService(com.cydevia.platform.security.ISecurityService.class);
            String user = security.getSubjectUser(security.getCurrentSubject());
            result = result.replace("$[user.id]", escapeQueryPart(user == null ? "" : user));
        }
        return result;
    }
}
