/*
 * Builds the SQL for test-record sub-queries from the fields parsed by TestRecordsQueryConverter,
 * selecting the work items referenced by the records of one test run.
 */
package com.cydevia.alm.tracker.internal.queries;

import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class TestRecordsQuerySqlConverter extends TestRecordsQueryConverter {

    /**
     * Each instance gets its own format, since SimpleDateFormat is not thread-safe.
     */
    private final SimpleDateFormat lucenDateFormat = new SimpleDateFormat("yyyyMMdd");

    public TestRecordsQuerySqlConverter(String query) {
        super(query);
    }

    // doubles single quotes so the value stays inside its SQL string literal
    private static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    private String getInnerSelect(String columnName) {
        StringBuilder sb = new StringBuilder("select ").append(columnName);
        sb.append(String.format((" from STRUCT_TESTRUN_RECORDS\nwhere "
               + "FK_URI_P_TESTRUN = (\n"
               + "  select C_URI from TESTRUN where C_ID = '%s' and FK_URI_PROJECT = (\n"
               + "    select C_URI from PROJECT where C_ID = '%s'\n"
               + "  )\n"
               + ")\n"),
                escape(getTestrunId()), escape(getProjectId())));
        // Only filters that were given add clauses; an asterisk in the sub-query leaves the field
        // null and its clause out.
        if (getExecutedBy() != null) {
            sb.append(String.format((""
                    + "and FK_URI_EXECUTEDBY = (\n"
                    + "  select C_URI from USER where C_ID = '%s'\n" + ")"),
                    escape(getExecutedBy())));
        }
        if (getResult() != null) {
            sb.append("and C_RESULT ");
            // @null and @any map to is null and is not null rather than to literal values.
            if (NULL.equals(getResult())) {
                sb.append("is null\n");
            } else if (ANY.equals(getResult())) {
                sb.append("is not null\n");
            } else {
                sb.append(String.format("= '%s'\n", escape(getResult())));
            }
        }
        // Dates are compared as YYYY-MM-DD text, the format that java.sql.Date.toString produces
        // in convertDate.
        if (getExecuted() != null) {
            sb.append(String.format("and to_char(C_EXECUTED,'YYYY-MM-DD') = '%s'\n", getExecuted()));
        } else if (getExecutedFrom() != null) {
            sb.append(String.format("and to_char(C_EXECUTED,'YYYY-MM-DD') between '%s' and '%s'\n",
                    getExecutedFrom(), getExecutedTo()));
        }
        return sb.toString();
    }

    private String buildJoinQuery(String columnName) {
        StringBuilder sb = new StringBuilder();
        sb.append("select distinct C_URI from WORKITEM where C_URI in (\n");
        sb.append(getInnerSelect(columnName));
        sb.append(")\n");
        return sb.toString();
    }

    @Override
    protected String buildQuery() {
        // Defect search selects the linked defects instead of the test cases.
        return buildJoinQuery(isDefectsSearch() ? "FK_URI_DEFECT" : "FK_URI_TESTCASE");
    }

    @Override
    protected String convertDate(String originalDate) {
        originalDate = originalDate.trim();
        try {
            // For example, 20080120 becomes 2008-01-20. Text that does not parse gives null, which
            // drops a single date filter and makes a range with one unparseable end invalid.
            return new Date(lucenDateFormat.parse(originalDate).getTime()).toString();
        } catch (ParseException e) {
            return null;
        }
    }
}
