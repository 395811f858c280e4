package com.cydevia.alm.tracker.internal.queries;

/**
 * The class parses testruns query and create test records query from it.
 * <p>
 * Testruns query syntax:<br>
 * ProjectId/TestRunId - mandatory <br>
 * <br>
 * [Result] - optional<br>
 * <br>
 * [Executed by] - optional. ID of the user who executed the test. <br>
 * <br>
 * [Executed date] - optional. Date when test was executed, e.g. "yyyyMMdd"
 * OR <br>
 * [Executed date diapason] - optional. Date diapason, format " start date TO end
 * date", for ex: "20080101 TO 20081231"<br>
 * <br>
 * [Defects search mode] - true of false. If true, findings defect records.
 * <p>
 * All parameters should be comma separated. If a parameter should contain the
 * symbol ",", than it should be closed into quotation marks"...".
 * <p>
 * Asterisk character "*" could be used instead of any query parameter.
 * <p>
 * Valid examples: <br>
 * "demo/1.0,*,someuser,20080120"<br>
 * "demo/1.0,*,someuser,20080131 TO 20080131"<br>
 * "demo/GraphicModule,Passed,someuser,*,true" - returns collection of test cases executed with result passed and resulting defects, executed by someuser in any date
 */
public abstract class TestRecordsQueryConverter {

    private static final String WHATEVER = "*";

    protected static final String ANY = "@any";

    protected static final String NULL = "@null";

    private static final char SEPARATOR = ',';

    private static final String DATE_SEPARATOR = "TO";

    private final String query;

    private String projectId;

    private String testrunId;

    private String result;

    private String executedBy;

    private String executed;

    private String executedFrom;

    private String executedTo;

    private boolean defectsSearch;

    public TestRecordsQueryConverter(String query) {
        this.query = query;
    }

    protected abstract String buildQuery();

    /**
     * Valid only with both project and testrun IDs, and, when no single date is set, either both
     * range ends or neither. A first parameter without '/' sets only the testrun ID and so fails
     * here.
     */
    private boolean isValid() {
        if (projectId == null) {
            return false;
        }
        if (testrunId == null) {
            return false;
        }
        if (executed != null ? false : (executedFrom == null) ^ (executedTo == null)) {
            return false;
        }
        return true;
    }

    protected void parse() {
        if (query.length() < 1) {
            return;
        }
        boolean inQuotes = false;
        int groupBegin = 0;
        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);
            // Commas inside double quotes do not split; each quote toggles the state, so an
            // unmatched quote keeps the rest in one parameter.
            if (c == SEPARATOR && !inQuotes) {
                addNextParameter(query.substring(groupBegin, i));
                groupBegin = i + 1;
            }
            if (c == '"') {
                inQuotes = !inQuotes;
            }
        }
        addNextParameter(query.substring(groupBegin, query.length()));
    }

    /**
     * Position of the parameter being parsed: 0 testrun, 1 result, 2 executed by, 3 date, 4
     * defects mode; later ones are ignored.
     */
    private int argumentIndex = -1;

    private void addNextParameter(String value) {
        argumentIndex++;
        value = value.trim();
        // "*" still advances the position but leaves the field null, meaning no filter.
        if (WHATEVER.equals(value)) {
            return;
        }
        // Drops the first and last character whenever the value starts with a quote, whether or
        // not it ends with one.
        if (value.length() > 1 && value.charAt(0) == '\"') {
            value = value.substring(1, value.length() - 1);
        }
        switch (argumentIndex) {
        case 0:
            int slashIndex = value.indexOf('/');
            if (slashIndex < 0) {
                testrunId = value;
            } else {
                projectId = value.substring(0, slashIndex);
                testrunId = value.substring(slashIndex + 1);
            }
            break;
        case 1:
            result = value;
            break;
        case 2:
            executedBy = value;
            break;
        case 3:
            // Upper-casing lets "to" separate a range too. "20080101 TO 20081231" gives "20080101
            // " and " 20081231", trimmed later by convertDate.
            value = value.toUpperCase();
            int toIndex = value.indexOf(DATE_SEPARATOR);
            if (toIndex < 0) {
                executed = convertDate(value);
            } else {

                executedFrom = convertDate(value.substring(0, toIndex));
                executedTo = convertDate(value.substring(toIndex + DATE_SEPARATOR
                        .length()));
            }
            break;
        case 4:
            // Anything but exactly lowercase "true" leaves defect search off.
            defectsSearch = "true".equals(value);
            break;
        default:
            break;
        }
    }

    protected String convertDate(String originalDate) {
        return originalDate.trim();
    }

    /**
     * Returns null when the parsed parameters are invalid, and buildQuery is not called then.
     */
    public final String getQuery() {
        parse();
        if (!isValid()) {
            return null;
        }
        return buildQuery();
    }

    public String getProjectId() {
        return projectId;
    }

    public String getTestrunId() {
        return testrunId;
    }

    public String getResult() {
        return result;
    }

    public String getExecutedBy() {
        return executedBy;
    }

    public String getExecuted() {
        return executed;
    }

    public String getExecutedFrom() {
        return executedFrom;
    }

    public String getExecutedTo() {
        return executedTo;
    }

    public boolean isDefectsSearch() {
        return defectsSearch;
    }
}
