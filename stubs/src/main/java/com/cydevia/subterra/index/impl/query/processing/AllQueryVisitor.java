// Stand-in for the host index's query rewriting step for queries of NOT clauses alone: they get a clause matching all documents, so that they match what the NOT clauses leave.
package com.cydevia.subterra.index.impl.query.processing;

import com.cydevia.subterra.index.impl.query.IndexQuery;

import java.util.ArrayList;
import java.util.List;

public class AllQueryVisitor extends AbstractPreprocessingQueryVisitor {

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
