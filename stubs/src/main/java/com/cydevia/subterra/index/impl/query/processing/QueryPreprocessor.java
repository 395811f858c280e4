// Stand-in for the host index's query preprocessing: parses a query text and hands the query through the rewriting steps in order.
package com.cydevia.subterra.index.impl.query.processing;

import com.cydevia.subterra.index.IIndexQuery;
import com.cydevia.subterra.index.impl.LuceneWrapper;
import com.cydevia.subterra.index.impl.query.IndexQuery;

import java.util.List;

public abstract class QueryPreprocessor {

    /** The rewriting steps, in the order they run. */
    protected abstract List<AbstractPreprocessingQueryVisitor> createPreprocessors();

    public IIndexQuery preprocess(String indexName, String query, LuceneWrapper.IQueryParser parser) throws LuceneWrapper.ParseException {
        IndexQuery result = (IndexQuery) parser.parse(query);
        for (AbstractPreprocessingQueryVisitor step : createPreprocessors()) {
            result = step.process(result);
        }
        return result;
    }
}
