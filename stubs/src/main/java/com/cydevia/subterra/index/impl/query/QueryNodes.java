// Stand-in for the host index's query tree: the nodes of the index stand-in's queries, and their text.
package com.cydevia.subterra.index.impl.query;

import com.cydevia.subterra.index.IIndexQuery;
import com.cydevia.subterra.index.IIndexTerm;
import com.cydevia.subterra.index.impl.LuceneWrapper;

import java.util.ArrayList;
import java.util.List;

public final class QueryNodes {

    private QueryNodes() {
    }

    /** The node of the query: a wildcard pattern ending in its only "*" is a prefix node. */
    public static IQueryNode nodeOf(IIndexQuery query) {
        if (query instanceof IndexQuery.Term) {
            IndexQuery.Term term = (IndexQuery.Term) query;
            return new TermQueryNode(LuceneWrapper.createTerm(term.getField(), term.getText()));
        }
        if (query instanceof IndexQuery.Wildcard) {
            IndexQuery.Wildcard wildcard = (IndexQuery.Wildcard) query;
            String pattern = wildcard.getPattern();
            String head = pattern.substring(0, pattern.length() - 1);
            if (pattern.endsWith("*") && head.indexOf('*') < 0 && head.indexOf('?') < 0) {
                return new PrefixQueryNode(LuceneWrapper.createTerm(wildcard.getField(), head));
            }
            return new WildcardQueryNode(LuceneWrapper.createTerm(wildcard.getField(), pattern));
        }
        if (query instanceof IndexQuery.Phrase) {
            IndexQuery.Phrase phrase = (IndexQuery.Phrase) query;
            List<IIndexTerm> terms = new ArrayList<>();
            for (String word : phrase.getWords()) {
                terms.add(LuceneWrapper.createTerm(phrase.getField(), word));
            }
            return new PhraseQueryNode(terms);
        }
        if (query instanceof IndexQuery.Range) {
            IndexQuery.Range range = (IndexQuery.Range) query;
            return new TermRangeQueryNode(range.getField(), range.getLower(), range.getUpper(), range.isInclusive());
        }
        if (query instanceof IndexQuery.Bool) {
            List<BooleanClauseNode> clauses = new ArrayList<>();
            for (IndexQuery.Clause c : ((IndexQuery.Bool) query).getClauses()) {
                clauses.add(new BooleanClauseNode(c.getQuery(), c.getOccur() == IndexQuery.Occur.MUST, c.getOccur() == IndexQuery.Occur.MUST_NOT));
            }
            return new BooleanQueryNode(clauses);
        }
        // all documents, or the documents with any term in a field
        return new IQueryNode() {
            @Override
            public boolean hasBoost() {
                return false;
            }
        };
    }

    /** The query's text, the field left out where it is the default field. */
    public static String toString(IIndexQuery query, String defaultField) {
        if (query instanceof IndexQuery.Bool) {
            StringBuilder sb = new StringBuilder();
            for (IndexQuery.Clause c : ((IndexQuery.Bool) query).getClauses()) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(c.getOccur() == IndexQuery.Occur.MUST ? "+" : c.getOccur() == IndexQuery.Occur.MUST_NOT ? "-" : "");
                if (c.getQuery() instanceof IndexQuery.Bool) {
                    sb.append('(').append(toString(c.getQuery(), defaultField)).append(')');
                } else {
                    sb.append(toString(c.getQuery(), defaultField));
                }
            }
            return sb.toString();
        }
        String text = query.toString();
        if (query instanceof IndexQuery.FieldQuery && defaultField != null) {
            String field = ((IndexQuery.FieldQuery) query).getField();
            if (defaultField.equals(field) && text.startsWith(field + ":")) {
                return text.substring(field.length() + 1);
            }
        }
        return text;
    }
}
