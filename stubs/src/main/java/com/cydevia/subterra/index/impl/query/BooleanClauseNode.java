// Stand-in for the host index's clause of a boolean query node: a query that must, should or must not match.
package com.cydevia.subterra.index.impl.query;

import com.cydevia.subterra.index.IIndexQuery;

public class BooleanClauseNode {

    private final IIndexQuery query;
    private final boolean required;
    private final boolean prohibited;

    public BooleanClauseNode(IIndexQuery query, boolean required, boolean prohibited) {
        this.query = query;
        this.required = required;
        this.prohibited = prohibited;
    }

    public IIndexQuery getQuery() {
        return query;
    }

    /** The clause must match ("+"). */
    public boolean isRequired() {
        return required;
    }

    /** The clause must not match ("-", NOT). */
    public boolean isProhibited() {
        return prohibited;
    }
}
