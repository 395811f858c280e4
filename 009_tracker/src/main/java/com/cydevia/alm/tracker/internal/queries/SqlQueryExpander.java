/*
 * Replaces each SQL:( ... ) section of a query with a work item query built from the URIs that the
 * enclosed SQL returns. Sections are matched by QueryExpanderWithParenthesis, and result sorting
 * is left as is.
 */
package com.cydevia.alm.tracker.internal.queries;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.persistence.spi.IQueryExpander;
import com.cydevia.subterra.base.SubterraURI;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class SqlQueryExpander extends QueryExpanderWithParenthesis implements
        IQueryExpander {

    private ITrackerService trackerService;

    public SqlQueryExpander() {
        super("SQL:(");
    }

    @Override
    public String expandQuery(String index, String query) {
        if (query == null) {
            return query;
        }
        return expandQueryImpl(query);
    }

    public void setTrackerService(ITrackerService trackerService) {
        this.trackerService = trackerService;
    }

    @Override
    public List<SubterraURI> sortResult(String index, List<SubterraURI> uris,
            String sort) {
        return uris;
    }

    @Override
    @NotNull
    protected String expandSubQuery(@NotNull String subQuery) {
        // For SQL:((x)) the section is "(x)", which removeRootParentheses strips to "x" before the
        // search. An empty section is kept unchanged.
        if (ObjectUtils.emptyString(subQuery)) {
            return subQuery;
        } else {
            return WatchedByQueryExpander.createWIQuery(trackerService
                    .getDataService().sqlSearch(
                            QueryUtils.removeRootParentheses(subQuery)));
        }
    }
}
