/*
 * Base for expanders of the TEST_RECORDS:( keyword. Expansion runs only for the WorkItem index and
 * a non-null query; otherwise the query passes through unchanged, and results are never re-sorted.
 */
package com.cydevia.alm.tracker.internal.queries;

import com.cydevia.subterra.base.SubterraURI;

import java.util.List;

public abstract class AbstractTestRecordsQueryExpander extends QueryExpanderWithParenthesis {
    private static final String KEYWORD = "TEST_RECORDS:(";

    protected AbstractTestRecordsQueryExpander() {
        super(KEYWORD);
    }

    @Override
    public final String expandQuery(String indexName, String query) {
        return "WorkItem".equals(indexName) && query != null ? expandQueryImpl(query) : query;
    }

    @Override
    public List<SubterraURI> sortResult(String index, List<SubterraURI> result, String sort) {
        // no sort needed
        return result;
    }
}
