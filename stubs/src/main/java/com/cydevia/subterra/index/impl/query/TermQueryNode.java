// Stand-in for the host index's query node of one term of a field.
package com.cydevia.subterra.index.impl.query;

import com.cydevia.subterra.index.IIndexTerm;

public class TermQueryNode implements IQueryNode {

    private final IIndexTerm term;

    public TermQueryNode(IIndexTerm term) {
        this.term = term;
    }

    public IIndexTerm getTerm() {
        return term;
    }

    @Override
    public boolean hasBoost() {
        return false;
    }
}
