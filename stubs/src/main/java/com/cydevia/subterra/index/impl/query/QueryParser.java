// Stand-in for the host index's query parser: Lucene's query syntax (field:term, "phrase", wildcards, [a TO b], ( ), AND OR NOT + -), terms analysed as the field is indexed.
package com.cydevia.subterra.index.impl.query;

import com.cydevia.subterra.index.impl.LuceneWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class QueryParser implements LuceneWrapper.IQueryParser {

    private final String defaultField;
    private final Analyzer analyzer;

    private String text;
    private int pos;

    public QueryParser(String defaultField, Analyzer analyzer) {
        this.defaultField = defaultField;
        this.analyzer = analyzer;
    }

    @Override
    public synchronized IndexQuery parse(String query) throws LuceneWrapper.ParseException {
        text = query;
        pos = 0;
        IndexQuery result = parseClauses(defaultField);
        skipSpace();
        if (pos < text.length()) {
            throw new LuceneWrapper.ParseException("Unexpected '" + text.charAt(pos) + "' at " + pos + " in: " + query);
        }
        return result;
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private boolean keyword(String word) {
        skipSpace();
        int end = pos + word.length();
        if (text.startsWith(word, pos) && (end == text.length() || Character.isWhitespace(text.charAt(end)) || text.charAt(end) == '(')) {
            pos = end;
            return true;
        }
        return false;
    }

    /** Clauses up to the end or a ")", combined as Lucene's parser combines them (default operator OR). */
    private IndexQuery parseClauses(String field) throws LuceneWrapper.ParseException {
        List<IndexQuery.Clause> clauses = new ArrayList<>();
        while (true) {
            skipSpace();
            if (pos >= text.length() || text.charAt(pos) == ')') {
                break;
            }
            boolean and = false;
            if (keyword("AND") || keyword("&&")) {
                and = true;
            } else if (keyword("OR") || keyword("||")) {
                and = false;
            }
            boolean not = false;
            boolean required = false;
            skipSpace();
            if (keyword("NOT")) {
                not = true;
            } else if (pos < text.length() && (text.charAt(pos) == '-' || text.charAt(pos) == '!')) {
                not = true;
                pos++;
            } else if (pos < text.length() && text.charAt(pos) == '+') {
                required = true;
                pos++;
            }
            IndexQuery q = parseClause(field);
            if (and && !clauses.isEmpty()) {
                IndexQuery.Clause last = clauses.get(clauses.size() - 1);
                if (last.getOccur() == IndexQuery.Occur.SHOULD) {
                    clauses.set(clauses.size() - 1, new IndexQuery.Clause(IndexQuery.Occur.MUST, last.getQuery()));
                }
            }
            if (and && !not) {
                required = true;
            }
            if (q != null) {
                clauses.add(new IndexQuery.Clause(not ? IndexQuery.Occur.MUST_NOT : required ? IndexQuery.Occur.MUST
                        : IndexQuery.Occur.SHOULD, q));
            }
        }
        if (clauses.size() == 1 && clauses.get(0).getOccur() != IndexQuery.Occur.MUST_NOT) {
            return clauses.get(0).getQuery();
        }
        return new IndexQuery.Bool(clauses);
    }

    private IndexQuery parseClause(String field) throws LuceneWrapper.ParseException {
        skipSpace();
        if (pos >= text.length()) {
            throw new LuceneWrapper.ParseException("Query ends too early: " + text);
        }
        if (text.charAt(pos) == '(') {
            return group(field);
        }
        if (text.charAt(pos) != '"' && text.charAt(pos) != '[' && text.charAt(pos) != '{') {
            int start = pos;
            String word = readWord(true);
            if (pos < text.length() && text.charAt(pos) == ':') {
                pos++;
                if ("*".equals(word)) {
                    String all = readWord(false);
                    if (!"*".equals(all)) {
                        throw new LuceneWrapper.ParseException("Only *:* may name all fields: " + text);
                    }
                    return new IndexQuery.All();
                }
                skipSpace();
                if (pos < text.length() && text.charAt(pos) == '(') {
                    return group(word);
                }
                return value(word);
            }
            pos = start;
        }
        return value(field);
    }

    private IndexQuery group(String field) throws LuceneWrapper.ParseException {
        pos++;
        IndexQuery q = parseClauses(field);
        skipSpace();
        if (pos >= text.length() || text.charAt(pos) != ')') {
            throw new LuceneWrapper.ParseException("Missing ')' in: " + text);
        }
        pos++;
        return q;
    }

    /** A term, a phrase or a range of the field. */
    private IndexQuery value(String field) throws LuceneWrapper.ParseException {
        boolean keyword = analyzer.isKeyword(field);
        char c = text.charAt(pos);
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            pos++;
            while (pos < text.length() && text.charAt(pos) != '"') {
                if (text.charAt(pos) == '\\' && pos + 1 < text.length()) {
                    pos++;
                }
                sb.append(text.charAt(pos++));
            }
            if (pos >= text.length()) {
                throw new LuceneWrapper.ParseException("Missing '\"' in: " + text);
            }
            // Lucene's syntax reads a slop after the closing quote, as in "a b"~2. This stub does
            // not, so "~2" is parsed as the next clause, a term of the field.
            pos++;
            return words(field, sb.toString(), keyword);
        }
        if (c == '[' || c == '{') {
            pos++;
            String lower = readWord(false);
            if (!keyword("TO")) {
                throw new LuceneWrapper.ParseException("Missing TO in range: " + text);
            }
            String upper = readWord(false);
            skipSpace();
            char close = c == '[' ? ']' : '}';
            if (upper.endsWith(String.valueOf(close))) {
                upper = upper.substring(0, upper.length() - 1);
            } else if (pos < text.length() && text.charAt(pos) == close) {
                pos++;
            } else {
                throw new LuceneWrapper.ParseException("Missing '" + close + "' in: " + text);
            }
            return new IndexQuery.Range(field, bound(lower, keyword), bound(upper, keyword), c == '[');
        }
        // Lucene's syntax reads a trailing boost or fuzziness, as in a^2 or a~. This stub does
        // not, so "a^2" stays one word and goes whole to the analyzer.
        String word = readWord(false);
        if (word.isEmpty()) {
            throw new LuceneWrapper.ParseException("Missing term at " + pos + " in: " + text);
        }
        if (hasWildcard(word)) {
            String pattern = unescape(word);
            if ("*".equals(pattern)) {
                return new IndexQuery.Exists(field);
            }
            return new IndexQuery.Wildcard(field, keyword ? pattern : pattern.toLowerCase(Locale.ROOT));
        }
        return words(field, unescape(word), keyword);
    }

    private static String bound(String s, boolean keyword) {
        s = unescape(s);
        if ("*".equals(s)) {
            return null;
        }
        return keyword ? s : s.toLowerCase(Locale.ROOT);
    }

    private IndexQuery words(String field, String value, boolean keyword) {
        List<String> terms = analyzer.terms(value, !keyword);
        if (terms.isEmpty()) {
            return null;
        }
        if (terms.size() == 1) {
            return new IndexQuery.Term(field, terms.get(0));
        }
        return new IndexQuery.Phrase(field, terms);
    }

    private static boolean hasWildcard(String word) {
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == '*' || c == '?') {
                return true;
            }
        }
        return false;
    }

    private static String unescape(String word) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            if (c == '\\' && i + 1 < word.length()) {
                c = word.charAt(++i);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** Text up to a space, a parenthesis or (for a field name) a colon; escapes are kept. */
    private String readWord(boolean stopAtColon) {
        skipSpace();
        int start = pos;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (c == '\\' && pos + 1 < text.length()) {
                pos += 2;
                continue;
            }
            if (Character.isWhitespace(c) || c == '(' || c == ')' || (stopAtColon && c == ':')) {
                break;
            }
            pos++;
        }
        return text.substring(start, pos);
    }
}
