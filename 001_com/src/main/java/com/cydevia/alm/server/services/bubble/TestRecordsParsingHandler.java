/*
 * Keeps test-records subqueries intact during query parsing by swapping them for placeholder keys
 * and putting them back afterwards. The parts list links each key's number to its subquery, so
 * handleBeforeParsing must run before handleAfterParsing on the same instance.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.internal.queries.AbstractTestRecordsQueryExpander;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRecordsParsingHandler {
    @NotNull
    private final StrictListImpl<String> parts = new StrictListImpl<String>();

    @NotNull
    private String getTestRecordsKey(int number) {
        // For example, number 2 gives "xxxtestrecordskey2xxx". The trailing "xxx" keeps key 1 from
        // matching inside key 10.
        return "xxxtestrecordskey" + number + "xxx"; // NOSONAR
    }

    @NotNull
    public String handleBeforeParsing(@NotNull String queryString) {
        return new AbstractTestRecordsQueryExpander() {
            @NotNull
            @Override
            protected String expandSubQuery(@NotNull String subQuery) {
                // The key takes the list size before the add, so the first subquery gets key 0 and
                // the second gets key 1.
                String key = getTestRecordsKey(parts.size());
                parts.add(subQuery);
                return "TEST_RECORDS:" + key;
            }
        }.expandQuery("WorkItem", queryString);
    }

    @Nullable
    public String handleAfterParsing(@Nullable String queryString) {
        // A null parse result passes straight through.
        if (queryString == null) {
            return null;
        }
        for (int i = 0; i < parts.size(); i++) {
            // Each key is replaced with its subquery in parentheses; for example,
            // "xxxtestrecordskey0xxx" becomes "(subquery)".
            queryString = queryString.replace(getTestRecordsKey(i), '(' + parts.get(i) + ')');
        }
        return queryString;
    }

}
