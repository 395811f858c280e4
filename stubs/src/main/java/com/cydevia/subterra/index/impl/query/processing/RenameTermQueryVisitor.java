// Stand-in for the host index's query rewriting step that moves the queries of one field to another field.
package com.cydevia.subterra.index.impl.query.processing;

import com.cydevia.subterra.index.impl.query.IndexQuery;

public class RenameTermQueryVisitor extends AbstractPreprocessingQueryVisitor {

    private final String from;
    private final String to;

    public RenameTermQueryVisitor(String from, String to) {
        this.from = from;
        this.to = to;
    }

    @Override
    protected IndexQuery visitField(IndexQuery.FieldQuery query) {
        return from.equals(query.getField()) ? query.withField(to) : query;
    }
}
