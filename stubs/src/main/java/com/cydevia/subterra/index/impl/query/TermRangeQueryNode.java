// Stand-in for the host index's query node of the terms of a field between two texts.
package com.cydevia.subterra.index.impl.query;

public class TermRangeQueryNode implements IQueryNode {

    private final String field;
    private final String lowerTerm;
    private final String upperTerm;
    private final boolean inclusive;

    public TermRangeQueryNode(String field, String lowerTerm, String upperTerm, boolean inclusive) {
        this.field = field;
        this.lowerTerm = lowerTerm;
        this.upperTerm = upperTerm;
        this.inclusive = inclusive;
    }

    public String getField() {
        return field;
    }

    /** The lower end; null for an open end. */
    public String getLowerTerm() {
        return lowerTerm;
    }

    /** The upper end; null for an open end. */
    public String getUpperTerm() {
        return upperTerm;
    }

    public boolean isInclusive() {
        return inclusive;
    }

    @Override
    public boolean hasBoost() {
        return false;
    }
}
