// Stand-in for the host index's query node of terms one after another in a field ("a b").
package com.cydevia.subterra.index.impl.query;

import com.cydevia.subterra.index.IIndexTerm;

import java.util.List;

public class PhraseQueryNode implements IQueryNode {

    private final List<IIndexTerm> terms;

    public PhraseQueryNode(List<IIndexTerm> terms) {
        this.terms = terms;
    }

    public List<IIndexTerm> getTerms() {
        return terms;
    }

    /** Whether the words may stand apart; the stand-in's parser reads no slop. */
    public boolean hasSlop() {
        return false;
    }

    @Override
    public boolean hasBoost() {
        return false;
    }
}
