/*
 * Expands a test-record sub-query into a work item query. TestRecordsQuerySqlConverter turns the
 * sub-query into SQL, the data service runs it, and WatchedByQueryExpander.createWIQuery builds
 * the replacement from the URIs found.
 */
package com.cydevia.alm.tracker.internal.queries;

import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.subterra.base.SubterraURI;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class TestRecordsQueryExpander extends AbstractTestRecordsQueryExpander {

    private static final Logger logger = Logger.getLogger(TestRecordsQueryExpander.class);

    @Override
    @NotNull
    protected String expandSubQuery(@NotNull String subQuery) {
        long begin = System.currentTimeMillis();
        try {
            TestRecordsQueryConverter converter = new TestRecordsQuerySqlConverter(subQuery);
            String sql = converter.getQuery();
            if (logger.isDebugEnabled()) {
                logger.debug("Expand of original query[" + subQuery + "]: SQL = " + sql);
            }
            IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
            // getQuery returns null when the project or test run id is missing, or when only one
            // end of a date range is set. An empty list is then passed on instead of running SQL.
            return WatchedByQueryExpander.createWIQuery(sql == null ? Collections.emptyList() : dataService
                    .sqlSearch(sql));
        } finally {
            // Runs in finally, so the time is logged even when conversion or search throws.
            if (logger.isDebugEnabled()) {
                logger.debug("Expand of original query[" + subQuery + "]: " + (System.currentTimeMillis() - begin)
                        + " ms");
            }
        }
    }

    public void addWorkItem(Set<IWorkItem> workItems, IWorkItem workItem) {
        // Null work items are ignored.
        if (workItem != null) {
            workItems.add(workItem);
        }
    }

    @Override
    public List<SubterraURI> sortResult(String index, List<SubterraURI> uris, String sort) {
        return uris;
    }

}
