// Stand-in for the host index's query rewriting step of negations: a boolean query of MUST_NOT clauses alone (which matches nothing) gets all documents to subtract from.
package com.cydevia.subterra.index.impl.query.processing;

import com.cydevia.subterra.index.impl.query.IndexQuery;

import java.util.ArrayList;
import java.util.List;

public class NotQueryVisitor extends AbstractPreprocessingQueryVisitor {

    @Override
    protected IndexQuery visitBoolean(IndexQuery.Bool query) {
        if (query.getClauses().isEmpty()) {
            return query;
        }
        for (IndexQuery.Clause c : query.getClauses()) {
            if (c.getOccur() != IndexQuery.Occur.MUST_NOT) {
                return query;
            }
        }
        List<IndexQuery.Clause> clauses = new ArrayList<>(query.getClauses());
        clauses.add(0, new IndexQuery.Clause(IndexQuery.Occur.MUST, new IndexQuery.All()));
        return new IndexQuery.Bool(clauses);
    }
}
