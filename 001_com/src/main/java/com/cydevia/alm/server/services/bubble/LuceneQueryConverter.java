/*
 * Turns a parsed index query into a single LuceneQueryPart, or null when the query's shape cannot
 * be expressed that way. convert handles root nodes of these kinds: term, prefix, wildcard, phrase
 * and term range. It also handles boolean queries whose clauses are all optional or prohibited
 * simple terms that merge into one part. Values are decoded by the supplied BubbleQueryReplacer
 * and then by LuceneQueryPart.decodeAfterParsing. A boost, phrase slop or any failed step gives
 * null rather than a partial result. The static helpers classify boolean queries as pure OR or
 * pure AND.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.tracker.internal.queries.QueryUtils;
import com.cydevia.subterra.index.IIndexQuery;
import com.cydevia.subterra.index.IIndexTerm;
import com.cydevia.subterra.index.impl.query.BooleanClauseNode;
import com.cydevia.subterra.index.impl.query.BooleanQueryNode;
import com.cydevia.subterra.index.impl.query.IQueryNode;
import com.cydevia.subterra.index.impl.query.PhraseQueryNode;
import com.cydevia.subterra.index.impl.query.PrefixQueryNode;
import com.cydevia.subterra.index.impl.query.TermQueryNode;
import com.cydevia.subterra.index.impl.query.TermRangeQueryNode;
import com.cydevia.subterra.index.impl.query.WildcardQueryNode;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LuceneQueryConverter {

    @NotNull
    private BubbleQueryReplacer replacer;

    public LuceneQueryConverter(@NotNull BubbleQueryReplacer replacer) {
        this.replacer = replacer;
    }

    @Nullable
    public LuceneQueryPart convert(@Nullable IIndexQuery query) {
        if (query != null) {
            IQueryNode queryNode = query.getQueryNode();
            if (isSimpleQuery(queryNode)) {
                return convertSimpleQuery(queryNode);
            } else if (queryNode instanceof PhraseQueryNode) {
                return convertPhraseQuery((PhraseQueryNode) queryNode);
            } else if (queryNode instanceof TermRangeQueryNode) {
                return convertTermRangeQuery((TermRangeQueryNode) queryNode);
            } else if (queryNode instanceof BooleanQueryNode) {
                return convertSimpleBooleanQuery((BooleanQueryNode) queryNode);
            }
        }
        // A null query or a root node of any other type ends here as null.
        return null;
    }

    public boolean isSimpleQuery(@Nullable IQueryNode queryNode) {
        return queryNode instanceof TermQueryNode || queryNode instanceof PrefixQueryNode || queryNode instanceof WildcardQueryNode;
    }

    @Nullable
    private LuceneQueryPart convertSimpleQuery(@Nullable IQueryNode query) {
        if (query instanceof TermQueryNode) {
            return convertTermQuery((TermQueryNode) query);
        } else if (query instanceof PrefixQueryNode) {
            return convertPrefixQuery((PrefixQueryNode) query);
        } else if (query instanceof WildcardQueryNode) {
            return convertWildcardQuery((WildcardQueryNode) query);
        } else {
            return null;
        }
    }

    @Nullable
    private LuceneQueryPart convertTermQuery(@NotNull TermQueryNode query) {
        // Every converter in this class returns null for a boosted node.
        if (query.hasBoost()) {
            return null;
        }
        IIndexTerm term = query.getTerm();
        String fieldId = term.getName();
        String value = term.getValue();
        // For the HAS_VALUE pseudo-field, the term value becomes the part's field id and the part
        // is flagged as has-value, with no decoding applied.
        if ("HAS_VALUE".equals(fieldId)) {
            return new LuceneQueryPart(value).setIsHasValue(true);
        }
        // Order matters here: the replacer decodes first, then the root parentheses are stripped,
        // then decodeAfterParsing runs. Only this term path strips parentheses.
        value = QueryUtils.removeRootParentheses(replacer.decodeQueryPart(fieldId, value));
        value = LuceneQueryPart.decodeAfterParsing(value);
        return new LuceneQueryPart(fieldId).addValue(value);
    }

    @Nullable
    private LuceneQueryPart convertPrefixQuery(@NotNull PrefixQueryNode query) {
        if (query.hasBoost()) {
            return null;
        }
        return convertWildcardTerm(query.getPrefix(), true);
    }

    @Nullable
    private LuceneQueryPart convertWildcardTerm(@NotNull IIndexTerm term, boolean prefix) {
        String fieldId = term.getName();
        // A prefix or wildcard on HAS_VALUE is never converted.
        if ("HAS_VALUE".equals(fieldId)) {
            return null;
        }
        String value = term.getValue();
        // The star is appended before decoding, so the prefix abc yields the value abc*.
        if (prefix) {
            value = value + '*';
        }
        value = replacer.decodeQueryPart(fieldId, value);
        value = LuceneQueryPart.decodeAfterParsing(value);
        return new LuceneQueryPart(fieldId).addValue(value);
    }

    @Nullable
    private LuceneQueryPart convertWildcardQuery(@NotNull WildcardQueryNode query) {
        if (query.hasBoost()) {
            return null;
        }
        return convertWildcardTerm(query.getTerm(), false);
    }

    @Nullable
    private LuceneQueryPart convertTermRangeQuery(@NotNull TermRangeQueryNode query) {
        if (query.hasBoost()) {
            return null;
        }
        // Both bounds go through decodeQueryParts rather than the single-field decodeQueryPart.
        // The field comes from the range node itself.
        String from = LuceneQueryPart.decodeAfterParsing(replacer.decodeQueryParts(query.getLowerTerm()));
        String to = LuceneQueryPart.decodeAfterParsing(replacer.decodeQueryParts(query.getUpperTerm()));
        return new LuceneQueryPart(query.getField()).setRange(from, to);
    }

    @Nullable
    private LuceneQueryPart convertPhraseQuery(@NotNull PhraseQueryNode query) {
        List<IIndexTerm> terms = query.getTerms();
        // An empty term list would leave result null, so it is rejected before the loop, and slop
        // is rejected together with boost.
        if (terms.isEmpty() || query.hasBoost() || query.hasSlop()) {
            return null;
        }
        LuceneQueryPart result = null;
        StringBuilder builder = new StringBuilder();
        builder.append('"');
        // The first term names the field and the values are joined with single spaces inside
        // quotes, so the terms a and b give "a b". Field names of later terms are ignored, and the
        // values are not decoded.
        for (IIndexTerm term : terms) {
            if (result == null) {
                result = new LuceneQueryPart(term.getName());
            } else {
                builder.append(' ');
            }
            builder.append(term.getValue());
        }
        builder.append('"');
        result.addValue(builder.toString());
        return result;
    }

    @Nullable
    private LuceneQueryPart convertSimpleBooleanQuery(@NotNull BooleanQueryNode query) {
        List<BooleanClauseNode> clauses = query.getClauses();
        if (clauses.isEmpty() || query.hasBoost() || query.isStrange()) {
            return null;
        }
        LuceneQueryPart result = null;
        for (BooleanClauseNode clause : clauses) {
            // A required clause or a nested non-simple query makes the whole query unconvertible.
            // Prohibited clauses are kept and mark their part as negative.
            if (clause.isRequired() || !isSimpleQuery(clause.getQuery().getQueryNode())) {
                return null;
            }
            LuceneQueryPart currentBubbleQuery = convertSimpleQuery(clause.getQuery().getQueryNode());
            if (currentBubbleQuery == null) {
                return null;
            }
            currentBubbleQuery.setNegative(clause.isProhibited());
            if (result == null) {
                result = currentBubbleQuery;
            } else {
                // Each later part is merged into the first, and any refused merge turns the whole
                // result into null.
                if (!result.merge(currentBubbleQuery)) {
                    return null;
                }
            }
        }
        return result;
    }

    /**
     * True when no clause is required or prohibited, which includes a query with no clauses.
     */
    public static boolean isSimpleORQuery(@NotNull BooleanQueryNode query) {
        if (query.hasBoost()) {
            return false;
        }
        for (BooleanClauseNode clause : query.getClauses()) {
            if (clause.isRequired() || clause.isProhibited()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when every clause is required or prohibited, which includes a query with no clauses.
     */
    public static boolean isSimpleANDQuery(@NotNull BooleanQueryNode query) {
        if (query.hasBoost()) {
            return false;
        }
        for (BooleanClauseNode clause : query.getClauses()) {
            if (!clause.isRequired() && !clause.isProhibited()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Besides being a simple AND, the query's first clause must be required, so an AND made only
     * of prohibited clauses is rejected.
     */
    public boolean isValidANDQuery(@NotNull IQueryNode queryNode) {
        if (queryNode instanceof BooleanQueryNode) {
            BooleanQueryNode booleanQueryNode = (BooleanQueryNode) queryNode;
            if (isSimpleANDQuery(booleanQueryNode) && booleanQueryNode.getClauses().get(0).isRequired()) {
                return true;
            }
        }
        return false;
    }

}
