package com.cydevia.alm.tracker.internal.queries;

import com.cydevia.platform.persistence.spi.IQueryExpander;
import com.cydevia.subterra.base.SubterraURI;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Provides query expander getting conditions from parentheses. You can use it
 * to expand query with some expression using some data from inside the
 * parentheses.
 * 
 */
abstract class QueryExpanderWithParenthesis implements IQueryExpander {

    @NotNull
    private final String keyword;

    /**
     * @param keyword
     *            name of keyword including colon and opening parenthesis
     */
    public QueryExpanderWithParenthesis(@NotNull String keyword) {
        this.keyword = keyword;
    }

    /**
     * Implementation is expected to implement that.
     * 
     * @param subQuery
     *            part between parentheses
     * @return expanded query.
     */
    @NotNull
    protected abstract String expandSubQuery(@NotNull String subQuery);

    @NotNull
    protected final String expandQueryImpl(@NotNull String query) {
        // Searches again from the start after each replacement, so expandSubQuery must never
        // return text containing the keyword or the loop never ends. Example: "a SQL:(x(y)) b"
        // gives subQuery "x(y)" and after " b".
        for (int index = query.indexOf(keyword); index >= 0; index = query
                .indexOf(keyword)) {
            int endIndex = findEnd(query, index);
            String before = query.substring(0, index);
            String subQuery = query.substring(index + keyword.length(),
                    endIndex);
            String after = endIndex < query.length() ? query
                    .substring(endIndex + 1) : "";
            query = before + expandSubQuery(subQuery) + after;
        }
        return query;
    }

    /**
     * Counting starts at the keyword, whose own '(' raises the level to 1. Returns the matching
     * ')' or, when unclosed, the query length, so everything after the keyword becomes the
     * subquery.
     */
    private static int findEnd(String query, int index) {
        int level = 0;
        for (; index < query.length(); index++) {
            char c = query.charAt(index);
            if (c == '(') {
                level++;
            } else if (c == ')') {
                level--;
                if (level <= 0) {
                    return index;
                }
            }
        }
        return index;
    }

    @Override
    public List<SubterraURI> sortResult(String index, List<SubterraURI> uris,
            String sort) {
        return uris;
    }

}
