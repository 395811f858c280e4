/*
 * Collects the boolean clauses that could not become bubbles and prints them back into one query
 * string. BubbleParser's Parser adds clauses in query order and may mark the tail as starting with
 * OR. createTail then joins the clauses with AND, OR, NOT, + and - according to each clause's
 * flags and its neighbours, prints nested simple AND/OR queries recursively, and finally decodes
 * SQL UUIDs through the shared BubbleQueryReplacer.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.subterra.index.IIndexQuery;
import com.cydevia.subterra.index.impl.query.BooleanClauseNode;
import com.cydevia.subterra.index.impl.query.BooleanQueryNode;
import com.cydevia.subterra.index.impl.query.IQueryNode;
import com.cydevia.subterra.index.impl.query.TermQueryNode;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BubbleParserTailHandler {

    /**
     * Kept in insertion order, since the joining rules look at the previous and the next clause.
     */
    @NotNull private final StrictListImpl<BooleanClauseNode> clauses = new StrictListImpl<BooleanClauseNode>();
    /**
     * When set, the tail text begins with 'OR ' and reads as an alternative to the bubbles.
     */
    boolean startingWithOR;
    
    @NotNull private BubbleQueryReplacer queryReplacer;
    
    public BubbleParserTailHandler(@NotNull final BubbleQueryReplacer queryReplacer) {
        this.queryReplacer = queryReplacer;
    }
    
    public void add(@NotNull final BooleanClauseNode orClause) {
        clauses.add(orClause);
    }
    
    @Nullable
    public String createTail() {
        if (clauses.isEmpty()) {
            return null;
        }
        
        final StringBuilder sb = new StringBuilder();
        if (startingWithOR) {
            sb.append("OR ");
        }
        // With an OR start, the first clause is joined as if it followed an optional clause.
        boolean previousNodeIsRequiredOrProhibited = !startingWithOR;
        // Compound sub-queries get parentheses unless the tail is a single clause that is not
        // prohibited, which is printed bare.
        boolean allSubqueriesInParentheses = clauses.size() > 1 || startingWithOR || clauses.get(0).isProhibited();
        boolean first = true;
        for (int i = 0; i < clauses.size(); i++) {
            final BooleanClauseNode clause = clauses.get(i);
            final boolean requiredOrProhibited = clause.isRequired() || clause.isProhibited();
            
            // Separators: a prohibited clause after a +/- clause gives ' AND NOT '; a required
            // clause after a +/- clause gives ' AND '; a +/- clause after an optional one gives '
            // OR ' or ' OR NOT ' when the next clause is also +/-, else a ' +' or ' -' prefix;
            // optional clauses get ' OR '. For example, [+A, -B] prints 'A AND NOT B'.
            if (first) {
                first = false;
                if (clause.isProhibited()) {
                    sb.append("NOT ");
                }
            } else if (previousNodeIsRequiredOrProhibited && clause.isProhibited()) {
                sb.append(" AND NOT ");
            } else if (requiredOrProhibited) {
                if (previousNodeIsRequiredOrProhibited) {
                    sb.append(" AND ");
                } else if (i + 1 < clauses.size()) {
                    final BooleanClauseNode nextClause = clauses.get(i + 1);
                    if (nextClause.isRequired() || nextClause.isProhibited()) {
                        sb.append(clause.isProhibited() ? " OR NOT " : " OR ");
                    } else {
                        sb.append(clause.isRequired() ? " +" : " -");
                    }
                } else {
                    sb.append(clause.isRequired() ? " +" : " -");
                }
            } else {
                sb.append(" OR ");
            }
            appendTailQueryPart(sb, clause.getQuery(), allSubqueriesInParentheses);
            previousNodeIsRequiredOrProhibited = clause.isRequired() || clause.isProhibited();
        }
        
        // Decoding runs in reverse of BubbleParser.parseByLucene: UUIDs go back to SQL text first,
        // then decodeAfterParsing is applied.
        return LuceneQueryPart.decodeAfterParsing(queryReplacer.decodeQueryParts(sb.toString()));
    }
    
    private void appendTailQueryPart(@NotNull final StringBuilder sb, @NotNull final IIndexQuery tailQuery, final boolean toParentheses) {
        final IQueryNode tailQueryNode = tailQuery.getQueryNode();
        if (tailQueryNode instanceof BooleanQueryNode) {
            final BooleanQueryNode booleanQuery = (BooleanQueryNode) tailQueryNode;
            if (LuceneQueryConverter.isSimpleORQuery(booleanQuery)) {
                appendSimpleBooleanQuery(sb, booleanQuery, " OR ", toParentheses);
            } else if (LuceneQueryConverter.isSimpleANDQuery(booleanQuery)) {
                appendSimpleBooleanQuery(sb, booleanQuery, " AND ", toParentheses);
            } else if (toParentheses) {
                // Other boolean queries are printed whole via toString, in parentheses when
                // requested.
                sb.append('(').append(toString(tailQuery)).append(')');
            } else {
                sb.append(toString(tailQuery));
            }
            
        } else if (tailQuery.isMatchAllDocsQuery()) {
            sb.append("*:*");
        } else {
            sb.append(toString(tailQuery));
        }
    }

    @NotNull
    private String toString(@NotNull final IIndexQuery tailQuery) {
        final IQueryNode tailQueryNode = tailQuery.getQueryNode();
        // Terms on expander fields print as 'PLAN:(value)'; everything else prints relative to
        // FULL__TEXT, the parser's default field.
        if (tailQueryNode instanceof TermQueryNode) {
            final String fieldId = ((TermQueryNode)tailQueryNode).getTerm().getName();
            
            if (isExpander(fieldId)) {
                return fieldId + ":(" + tailQuery.toString(fieldId) + ")";
            }
        }
        return tailQuery.toString("FULL__TEXT");
    }

    // values of these fields are written in parentheses
    private boolean isExpander(@NotNull final String fieldId) {
        return "PLAN".equals(fieldId);
    }
    
    private void appendSimpleBooleanQuery(@NotNull final StringBuilder sb, @NotNull final BooleanQueryNode booleanQuery, @NotNull final String operator, boolean toParentheses) {
        final List<BooleanClauseNode> clauses = booleanQuery.getClauses();
        // A leading prohibited clause forces parentheses, so a simple OR of -A and B is written as
        // '(NOT A OR B)'.
        toParentheses = toParentheses || (!clauses.isEmpty() && clauses.get(0).isProhibited());
        if (toParentheses) {
            sb.append('(');
        }
        for (int i = 0; i < clauses.size(); i++) {
            final BooleanClauseNode clause = clauses.get(i);
            
            if (i > 0) {
                sb.append(operator);
            }
            
            if (clause.isProhibited()) {
                sb.append("NOT ");
            }
            
            // Nested parts always pass true, so a compound part inside a simple AND/OR gets its
            // own parentheses.
            appendTailQueryPart(sb, clause.getQuery(), true);
        }
        
        if (toParentheses) {
            sb.append(')');
        }
    }

    public boolean isStartingWithOR() {
        return startingWithOR;
    }

    public void setStartingWithOR(boolean startingWithOR) {
        this.startingWithOR = startingWithOR;
    }

    public boolean isEmpty() { return clauses.isEmpty(); }
    
}
