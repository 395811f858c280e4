// Stand-in for the host's query helper: builds and escapes index queries as the data service's query helper does.
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IQueryHelper;

public class QueryHelper implements IQueryHelper {

    private IQueryHelper delegate() {
        return PlatformContext.getPlatform().lookupService(IDataService.class).getQueryHelper();
    }

    @Override
    public String escapeQueryPart(String text) {
        return delegate().escapeQueryPart(text);
    }

    @Override
    public String andQuery(String queryA, String queryB) {
        return delegate().andQuery(queryA, queryB);
    }

    @Override
    public String fieldQuery(String field, String value) {
        return delegate().fieldQuery(field, value);
    }

    @Override
    public String orQuery(String queryA, String queryB) {
        return delegate().orQuery(queryA, queryB);
    }

    @Override
    public String escapeQueryForSQL(String text) {
        return delegate().escapeQueryForSQL(text);
    }

    @Override
    public String negateQuery(String query) {
        return delegate().negateQuery(query);
    }
}
