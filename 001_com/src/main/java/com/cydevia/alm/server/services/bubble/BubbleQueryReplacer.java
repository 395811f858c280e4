/*
 * Hides the values of SQL fields from the query parser by swapping each for a fresh UUID, and
 * swaps them back when query text is rebuilt. encodeQueryParts and decodeQueryParts both split the
 * query with filterQuery into plain text and field parts and hand each field part to a Replacer.
 * The UUID-to-text map lives in this instance and the code here never clears it, so decoding must
 * go through the same object that encoded.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.tracker.internal.queries.QueryUtils;
import com.cydevia.core.util.UUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class BubbleQueryReplacer {

    /**
     * Only the SQL field is encoded; every other field passes through unchanged.
     */
    @NotNull private static final ImmutableStrictList<String> ENCODEABLE_FIELDS = new ImmutableStrictList<String>("SQL");
    /**
     * Maps fieldId to a map from UUID to the stored value, held without the field prefix or its
     * outer parentheses.
     */
    @NotNull private Map<String, Map<String, String>> queryUUIDs = new HashMap<String, Map<String, String>>();
    
    /**
     * One slice of the query: process marks a field part to be replaced, and false marks plain
     * text copied as it is.
     */
    private class QueryPart {
        @NotNull private String part;
        private boolean process;
        
        public QueryPart(@NotNull final String part, final boolean process) {
            this.part = part;
            this.process = process;
        }
        
        @NotNull
        String getPart() { return part; }
        
        boolean isProcess() { return process; }
    }
    
    private interface Replacer {
        @NotNull
        public String replace(@NotNull String fieldId, @NotNull String value);
    }

    /**
     * Replaces the query parts of the encodeable fields with UUIDs and stores the
     * query parts for later retrieving.
     */
    @NotNull
    public String encodeQueryParts(@NotNull String query) {
        for (final String fieldId : ENCODEABLE_FIELDS) {
            query = parse(fieldId, query, new Replacer() {
                @NotNull
                @Override
                public String replace(@NotNull final String fieldId, @NotNull final String value) {
                    return replaceQueryWithUUID(fieldId, value);
                }
            });
        }
        return query;
    }

    /**
     * Decoder for queries encoded by the function encodeQueryParts.
     */
    @NotNull
    public String decodeQueryParts(@NotNull String query) {
        for (final String fieldId : ENCODEABLE_FIELDS) {
            query =  parse(fieldId, query, new Replacer() {
                @NotNull
                @Override
                public String replace(@NotNull final String fieldId, @NotNull final String value) {
                    return replaceUUIDWithQuery(fieldId, value);
                }
            });
        }
        return query;
    }
    
    @NotNull
    private String parse(@NotNull final String fieldId, @NotNull final String query, @NotNull final Replacer replacer) {
        final StringBuilder sb = new StringBuilder();
        for (QueryPart p : filterQuery(fieldId, query)) {
            if (p.isProcess()) {
                // The replacer strips the field prefix from the part, so it is written back here;
                // 'SQL:(x)' becomes 'SQL:' followed by the replacement.
                sb.append(fieldId + ":" + replacer.replace(fieldId, p.getPart()));
                continue;
            }
            sb.append(p.getPart());
        }

        return sb.toString();
    }

    @NotNull
    public String decodeQueryPart(@NotNull String fieldId, @NotNull String query) {
        // Decodes a single value of one field; values of fields that are not encodeable are
        // returned unchanged.
        if (!ENCODEABLE_FIELDS.contains(fieldId)) {
            return query;
        }
        return replaceUUIDWithQuery(fieldId, query);
    }
    
    @NotNull
    private List<QueryPart> filterQuery(@NotNull final String fieldId, @NotNull String query) {
        // Splits the query into alternating plain and field parts, with QueryUtils.findEnd giving
        // where each field value ends; if it stops after ')', 'a SQL:(x) b' yields 'a ' plain,
        // 'SQL:(x)' field and ' b' plain.
        int start = query.indexOf(fieldId + ":");
        final List<QueryPart> result = new ArrayList<QueryPart>();
        
        // No occurrence of the field: the whole query is one plain part.
        if (start < 0) {
            result.add(new QueryPart(query, false));
            return result;
        }
        
        while (start >= 0 && start < query.length()) {
            final int end = QueryUtils.findEnd(query, start);
            
            final String part1 = query.substring(0, start);
            result.add(new QueryPart(part1, false));
            final String part2 = query.substring(start, end);
            result.add(new QueryPart(part2, true));
            
            // Stop once the field part reaches the end of the string; in that case no trailing
            // plain part is added.
            if (end <= 0 || end >= query.length()) {
                break;
            }
            other: {
                // Continue on the remainder; if it holds no further field part, it is added as
                // trailing plain text, and the negative start then ends the loop.
                query = query.substring(end);
                start = query.indexOf(fieldId + ":");
                
                if (start < 0) {
                    result.add(new QueryPart(query, false));
                    break other;
                }
                
            }
            
        }
        
        return result;
    }
    
    @NotNull
    private String replaceQueryWithUUID(@NotNull final String fieldId, @NotNull String subQuery) {

        if (subQuery.startsWith(fieldId + ":")) {
            subQuery = subQuery.substring(fieldId.length() + 1);
        }
        
        // strip root parentheses until nothing changes
        String tmp = "";
        // If removeRootParentheses drops one enclosing pair per call, '((select 1))' ends as
        // 'select 1'.
        while (!tmp.equals(subQuery)) {
            tmp = subQuery;
            subQuery = QueryUtils.removeRootParentheses(tmp);
        }

        // A fresh UUID per call, so the same SQL text encoded twice gets two separate entries.
        final String uuid = UUID.nextUUID().toString();
        Map<String, String> fieldQueries = queryUUIDs.get(fieldId);
        if (fieldQueries == null) {
            fieldQueries = new HashMap<String, String>();
            queryUUIDs.put(fieldId, fieldQueries);
        }
        fieldQueries.put(uuid, subQuery);
        // parse prepends 'SQL:', so the encoded part reads 'SQL:(' plus the UUID plus ')'.
        return "(" + uuid + ")";
    }

    @NotNull
    private String replaceUUIDWithQuery(@NotNull final String fieldId, @NotNull String subQuery) {

        if (subQuery.startsWith(fieldId + ":")) {
            subQuery = subQuery.substring(fieldId.length() + 1);
        }
        subQuery = QueryUtils.removeRootParentheses(subQuery);
        
        // Nothing was encoded for this field: the value is returned without its prefix and outer
        // parentheses.
        if (!queryUUIDs.containsKey(fieldId)) {
            return subQuery;
        }
        final Map<String, String> fieldQueries = queryUUIDs.get(fieldId);
        // The lookup key is the bare UUID, matching the key stored by replaceQueryWithUUID.
        final String query = fieldQueries.get(QueryUtils.removeRootParentheses(subQuery));
        return "(" + query + ")";
    }

}
