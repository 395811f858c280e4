// Stand-in for the host index's query rewriting step of HAS_VALUE:<field>: a document has a value in the field when it lists the field under HAS_VALUE or the field has a term.
package com.cydevia.subterra.index.impl.query.processing;

import com.cydevia.subterra.index.impl.query.IndexQuery;

import java.util.ArrayList;
import java.util.List;

public class HasValueQueryVisitor extends AbstractPreprocessingQueryVisitor {

    private static final String HAS_VALUE = "HAS_VALUE";

    @Override
    protected IndexQuery visitField(IndexQuery.FieldQuery query) {
        if (HAS_VALUE.equals(query.getField()) && query instanceof IndexQuery.Term) {
            String field = ((IndexQuery.Term) query).getText();
            List<IndexQuery.Clause> clauses = new ArrayList<>();
            clauses.add(new IndexQuery.Clause(IndexQuery.Occur.SHOULD, query));
            clauses.add(new IndexQuery.Clause(IndexQuery.Occur.SHOULD, new IndexQuery.Exists(field)));
            return new IndexQuery.Bool(clauses);
        }
        return query;
    }
}
