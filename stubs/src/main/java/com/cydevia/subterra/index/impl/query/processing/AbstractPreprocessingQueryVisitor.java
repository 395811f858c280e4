// Stand-in for the host index's query rewriting step: walks the query tree bottom-up, rewriting boolean queries and single-field queries.
package com.cydevia.subterra.index.impl.query.processing;

import com.cydevia.subterra.index.impl.query.IndexQuery;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPreprocessingQueryVisitor {

    /** The query with its parts rewritten. */
    public IndexQuery process(IndexQuery query) {
        if (query instanceof IndexQuery.Bool) {
            List<IndexQuery.Clause> clauses = new ArrayList<>();
            for (IndexQuery.Clause c : ((IndexQuery.Bool) query).getClauses()) {
                clauses.add(new IndexQuery.Clause(c.getOccur(), process(c.getQuery())));
            }
            return visitBoolean(new IndexQuery.Bool(clauses));
        }
        if (query instanceof IndexQuery.FieldQuery) {
            return visitField((IndexQuery.FieldQuery) query);
        }
        return query;
    }

    protected IndexQuery visitBoolean(IndexQuery.Bool query) {
        return query;
    }

    protected IndexQuery visitField(IndexQuery.FieldQuery query) {
        return query;
    }
}
