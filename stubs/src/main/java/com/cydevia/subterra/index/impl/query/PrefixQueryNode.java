// Stand-in for the host index's query node of the terms of a field that begin with a prefix ("abc*").
package com.cydevia.subterra.index.impl.query;

import com.cydevia.subterra.index.IIndexTerm;

public class PrefixQueryNode implements IQueryNode {

    private final IIndexTerm prefix;

    public PrefixQueryNode(IIndexTerm prefix) {
        this.prefix = prefix;
    }

    /** The field and the prefix (without the trailing "*"). */
    public IIndexTerm getPrefix() {
        return prefix;
    }

    @Override
    public boolean hasBoost() {
        return false;
    }
}
