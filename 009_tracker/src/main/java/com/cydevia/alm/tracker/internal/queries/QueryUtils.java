package com.cydevia.alm.tracker.internal.queries;

import org.jetbrains.annotations.NotNull;

/**
 * Query helpers.
 * 
 */
public class QueryUtils {

    /**
     * Find end index in case of parenthesis, scanning from the given index.
     * 
     * @return if last parenthesis is found then index after closing parenthesis
     *         is returned. If a parenthesis stays unclosed then -1 is returned,
     *         otherwise the query length.
     */
    public static int findEnd(@NotNull String query, int index) {
        int level = 0;
        for (; index < query.length(); index++) {
            char c = query.charAt(index);
            if (c == '(') {
                level++;
            } else if (c == ')') {
                level--;
                if (level <= 0) {
                    return index + 1;
                }
            }
        }
        // Unlike the expander's own findEnd, this returns the index after ')' and -1 for an
        // unclosed group.
        if (level > 0) {
            return -1;
        }
        return index;
    }

    /**
     * @return input parameter with cut leading and trailing parenthesis (if
     *         exists)
     */
    @NotNull
    public static String removeRootParentheses(@NotNull String query) {
        if (!query.startsWith("(")) {
            return query;
        }
        // Only one outer layer is cut: "((a))" gives "(a)", while "(a)(b)" stays unchanged because
        // its first group ends at 3, not 6.
        int last = findEnd(query, 0);
        if (last == query.length()) {
            return query.substring(1, last - 1);
        }
        return query;
    }

}
