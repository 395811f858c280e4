// Stand-in for the host index's queries: a query tree evaluated on the terms of a document (field -> terms).
package com.cydevia.subterra.index.impl.query;

import com.cydevia.subterra.index.IIndexQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class IndexQuery implements IIndexQuery {

    /** Whether a document with these terms (field -> terms) matches. */
    public abstract boolean matches(Map<String, List<String>> terms);

    /** All documents ("*:*"). */
    public static final class All extends IndexQuery {

        @Override
        public boolean matches(Map<String, List<String>> terms) {
            return true;
        }
    }

    /** A query on one field. */
    public abstract static class FieldQuery extends IndexQuery {

        protected final String field;

        protected FieldQuery(String field) {
            this.field = field;
        }

        public String getField() {
            return field;
        }

        /** The same query on another field. */
        public abstract FieldQuery withField(String otherField);

        protected List<String> termsOf(Map<String, List<String>> terms) {
            List<String> result = terms.get(field);
            return result == null ? Collections.<String>emptyList() : result;
        }
    }

    /** Documents with the term in the field. */
    public static final class Term extends FieldQuery {

        private final String text;

        public Term(String field, String text) {
            super(field);
            this.text = text;
        }

        public String getText() {
            return text;
        }

        @Override
        public FieldQuery withField(String otherField) {
            return new Term(otherField, text);
        }

        @Override
        public boolean matches(Map<String, List<String>> terms) {
            return termsOf(terms).contains(text);
        }
    }

    /** Documents with any value in the field. */
    public static final class Exists extends FieldQuery {

        public Exists(String field) {
            super(field);
        }

        @Override
        public FieldQuery withField(String otherField) {
            return new Exists(otherField);
        }

        @Override
        public boolean matches(Map<String, List<String>> terms) {
            return !termsOf(terms).isEmpty();
        }
    }

    /** Documents with a term of the field matching a pattern with * (any text) and ? (one character). */
    public static final class Wildcard extends FieldQuery {

        private final String pattern;
        private final Pattern regex;

        public String getPattern() {
            return pattern;
        }

        public Wildcard(String field, String pattern) {
            super(field);
            this.pattern = pattern;
            StringBuilder sb = new StringBuilder();
            for (char c : pattern.toCharArray()) {
                if (c == '*') {
                    sb.append(".*");
                } else if (c == '?') {
                    sb.append('.');
                } else {
                    sb.append(Pattern.quote(String.valueOf(c)));
                }
            }
            regex = Pattern.compile(sb.toString(), Pattern.DOTALL);
        }

        @Override
        public FieldQuery withField(String otherField) {
            return new Wildcard(otherField, pattern);
        }

        @Override
        public boolean matches(Map<String, List<String>> terms) {
            for (String t : termsOf(terms)) {
                if (regex.matcher(t).matches()) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Documents with the terms one after another in the field. */
    public static final class Phrase extends FieldQuery {

        private final List<String> words;

        public List<String> getWords() {
            return words;
        }

        public Phrase(String field, List<String> words) {
            super(field);
            this.words = words;
        }

        @Override
        public FieldQuery withField(String otherField) {
            return new Phrase(otherField, words);
        }

        @Override
        public boolean matches(Map<String, List<String>> terms) {
            return Collections.indexOfSubList(termsOf(terms), words) >= 0;
        }
    }

    /** Documents with a term of the field between two texts ("*" leaves an end open). */
    public static final class Range extends FieldQuery {

        private final String lower;
        private final String upper;
        private final boolean inclusive;

        /** The lower end; null for an open end. */
        public String getLower() {
            return lower;
        }

        /** The upper end; null for an open end. */
        public String getUpper() {
            return upper;
        }

        public boolean isInclusive() {
            return inclusive;
        }

        public Range(String field, String lower, String upper, boolean inclusive) {
            super(field);
            this.lower = lower;
            this.upper = upper;
            this.inclusive = inclusive;
        }

        @Override
        public FieldQuery withField(String otherField) {
            return new Range(otherField, lower, upper, inclusive);
        }

        @Override
        public boolean matches(Map<String, List<String>> terms) {
            for (String t : termsOf(terms)) {
                int lo = lower == null ? 1 : t.compareTo(lower);
                int hi = upper == null ? -1 : t.compareTo(upper);
                if ((inclusive ? lo >= 0 : lo > 0) && (inclusive ? hi <= 0 : hi < 0)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** How a clause of a boolean query counts. */
    public enum Occur {
        MUST, SHOULD, MUST_NOT
    }

    /** A clause of a boolean query. */
    public static final class Clause {

        private final Occur occur;
        private final IndexQuery query;

        public Clause(Occur occur, IndexQuery query) {
            this.occur = occur;
            this.query = query;
        }

        public Occur getOccur() {
            return occur;
        }

        public IndexQuery getQuery() {
            return query;
        }
    }

    /**
     * Clauses combined as in Lucene: every MUST clause matches, no MUST_NOT clause matches and, without MUST clauses,
     * at least one SHOULD clause matches; a query of MUST_NOT clauses alone matches nothing.
     */
    public static final class Bool extends IndexQuery {

        private final List<Clause> clauses;

        public Bool(List<Clause> clauses) {
            this.clauses = Collections.unmodifiableList(new ArrayList<>(clauses));
        }

        public List<Clause> getClauses() {
            return clauses;
        }

        @Override
        public boolean matches(Map<String, List<String>> terms) {
            boolean hasMust = false;
            boolean hasShould = false;
            boolean anyShould = false;
            for (Clause c : clauses) {
                boolean m = c.query.matches(terms);
                switch (c.occur) {
                case MUST:
                    if (!m) {
                        return false;
                    }
                    hasMust = true;
                    break;
                case MUST_NOT:
                    if (m) {
                        return false;
                    }
                    break;
                default:
                    hasShould = true;
                    anyShould |= m;
                }
            }
            return hasMust || (hasShould && anyShould);
        }
    }
}
