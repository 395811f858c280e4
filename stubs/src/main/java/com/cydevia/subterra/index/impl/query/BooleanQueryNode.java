// Stand-in for the host index's query node of clauses joined by AND, OR and NOT.
package com.cydevia.subterra.index.impl.query;

import java.util.List;

public class BooleanQueryNode implements IQueryNode {

    private final List<BooleanClauseNode> clauses;

    public BooleanQueryNode(List<BooleanClauseNode> clauses) {
        this.clauses = clauses;
    }

    public List<BooleanClauseNode> getClauses() {
        return clauses;
    }

    /** Whether every clause is prohibited: such a query matches nothing alone. */
    public boolean isStrange() {
        if (clauses.isEmpty()) {
            return false;
        }
        for (BooleanClauseNode clause : clauses) {
            if (!clause.isProhibited()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean hasBoost() {
        return false;
    }
}
