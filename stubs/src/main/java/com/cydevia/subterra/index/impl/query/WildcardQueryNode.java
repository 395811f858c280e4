// Stand-in for the host index's query node of the terms of a field that match a pattern with * and ?.
package com.cydevia.subterra.index.impl.query;

import com.cydevia.subterra.index.IIndexTerm;

public class WildcardQueryNode implements IQueryNode {

    private final IIndexTerm term;

    public WildcardQueryNode(IIndexTerm term) {
        this.term = term;
    }

    /** The field and the pattern. */
    public IIndexTerm getTerm() {
        return term;
    }

    @Override
    public boolean hasBoost() {
        return false;
    }
}
