/*
 * Describes one possible result with an id, display name, color, failure flag, sequence number and
 * query. The create factories require an id and use it as the name when no name is given.
 * NO_RESULT, whose id is null, is the one value that isNoResult recognises. Equality and hashing
 * compare id, color, failure and query but not name or sequence number, while ordering uses only
 * the sequence number, so compareTo can return 0 for options that are not equal.
 */
package com.cydevia.alm.shared.tracker.sidebar.testrun.planning;

import com.google.gwt.user.client.rpc.IsSerializable;

public class ResultOption implements IsSerializable, Comparable<ResultOption> {

    /**
     * Result option without an id, standing for no result.
     */
    public static ResultOption NO_RESULT = new ResultOption(null, null, null, false, 0, null);

    private String id;
    private String name;
    private String color;
    private boolean failure;
    private int sequenceNumber;
    private String query;

    /**
     * GWT's IsSerializable needs a no-argument constructor to rebuild instances.
     */
    public ResultOption() {
    }

    public static ResultOption create(String id, String name, String color, boolean failure, int sequenceNumber,
            String query) {
        // A null id is refused here because a null id is what marks NO_RESULT.
        if (id == null)
            throw new NullPointerException();
        // For example, create("passed") gets the name "passed".
        if (name == null)
            name = id;
        return new ResultOption(id, name, color, failure, sequenceNumber, query);
    }

    public static ResultOption create(String id) {
        return create(id, null, null, false, 0, null);
    }

    private ResultOption(String id, String name, String color, boolean failure, int sequenceNumber, String query) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.failure = failure;
        this.sequenceNumber = sequenceNumber;
        this.query = query;
    }

    public boolean isNoResult() {
        return id == null;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    public boolean isFailure() {
        return failure;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public String getQuery() {
        return query;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The same fields as equals are hashed, so equal options get equal hash codes; 1231 and
        // 1237 are the constants Boolean.hashCode uses.
        result = prime * result + ((color == null) ? 0 : color.hashCode());
        result = prime * result + (failure ? 1231 : 1237);
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((query == null) ? 0 : query.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ResultOption))
            return false;
        ResultOption other = (ResultOption) obj;
        return equalValue(id, other.id) && equalValue(color, other.color)
                && failure == other.failure
                && equalValue(query, other.query);
    }

    private boolean equalValue(String value, String otherValue) {
        // Null-safe comparison: two nulls count as equal, and null never equals a non-null value.
        return value != null ? value.equals(otherValue) : otherValue == null;
    }

    @Override
    public int compareTo(ResultOption o) {
        // Ascending by sequence number; for example, 3 compared with 5 gives -2.
        return sequenceNumber - o.getSequenceNumber();
    }

    @Override
    public String toString() {
        // Only the id is printed, so NO_RESULT shows as "ResultOption[null]".
        return new StringBuilder("ResultOption[").append(id).append("]").toString();
    }

}
