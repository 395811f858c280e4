// Stand-in helper of the host's data service: parses and evaluates queries such as `id:a OR (name:"Jane Doe" AND NOT active:false)` and `*:*` on object values; "field:(a OR b)" gives its terms the field, "id:<project>/<id>" names the project too; "field.1" compares the field ignoring case; * and ? are wildcards.
package com.cydevia.platform.persistence.spi;

import com.cydevia.core.util.types.Text;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.location.ILocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

abstract class Query {

    abstract boolean matches(Map<String, Object> values, DataService ds);

    static Query parse(String query) {
        if (query == null || query.trim().isEmpty()) {
            return all();
        }
        Parser p = new Parser(tokenize(query));
        Query q = p.or();
        if (p.pos < p.tokens.size()) {
            throw new IllegalArgumentException("Cannot parse query: " + query);
        }
        return q;
    }

    private static Query all() {
        return new Query() {
            @Override
            boolean matches(Map<String, Object> values, DataService ds) {
                return true;
            }
        };
    }

    /** The text of a value as queries and sorting see it. */
    static String text(Object v, DataService ds) {
        if (v == null) {
            return null;
        }
        if (v instanceof Text) {
            return ((Text) v).getContent();
        }
        if (v instanceof SubterraURI) {
            return ds.nameOf((SubterraURI) v);
        }
        if (v instanceof ILocation) {
            return ((ILocation) v).getLocationPath();
        }
        return v.toString();
    }

    private static final class Token {
        final String text;
        final boolean quoted;

        Token(String text, boolean quoted) {
            this.text = text;
            this.quoted = quoted;
        }

        boolean is(String s) {
            return !quoted && text.equals(s);
        }
    }

    private static List<Token> tokenize(String q) {
        List<Token> result = new ArrayList<>();
        int i = 0;
        while (i < q.length()) {
            char c = q.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(' || c == ')') {
                result.add(new Token(String.valueOf(c), false));
                i++;
            } else {
                StringBuilder sb = new StringBuilder();
                boolean quoted = false;
                while (i < q.length()) {
                    c = q.charAt(i);
                    if (c == '\\' && i + 1 < q.length()) {
                        sb.append('\\').append(q.charAt(i + 1));
                        i += 2;
                    } else if (c == '"') {
                        quoted = true;
                        i++;
                        while (i < q.length() && q.charAt(i) != '"') {
                            if (q.charAt(i) == '\\' && i + 1 < q.length()) {
                                i++;
                            }
                            sb.append('\\').append(q.charAt(i));
                            i++;
                        }
                        i++;
                    } else if (Character.isWhitespace(c) || c == '(' || c == ')') {
                        break;
                    } else {
                        sb.append(c);
                        i++;
                    }
                }
                result.add(new Token(sb.toString(), quoted));
            }
        }
        return result;
    }

    private static final class Parser {
        final List<Token> tokens;
        int pos;
        /** The field of a group "field:(a OR b)", which its terms without a field of their own take. */
        String groupField;

        Parser(List<Token> tokens) {
            this.tokens = tokens;
        }

        Token peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        Query or() {
            List<Query> parts = new ArrayList<>();
            parts.add(and());
            while (peek() != null && !peek().is(")")) {
                if (peek().is("OR")) {
                    pos++;
                }
                parts.add(and());
            }
            return new Query() {
                @Override
                boolean matches(Map<String, Object> values, DataService ds) {
                    for (Query p : parts) {
                        if (p.matches(values, ds)) {
                            return true;
                        }
                    }
                    return false;
                }
            };
        }

        Query and() {
            List<Query> parts = new ArrayList<>();
            parts.add(not());
            while (peek() != null && peek().is("AND")) {
                pos++;
                parts.add(not());
            }
            return new Query() {
                @Override
                boolean matches(Map<String, Object> values, DataService ds) {
                    for (Query p : parts) {
                        if (!p.matches(values, ds)) {
                            return false;
                        }
                    }
                    return true;
                }
            };
        }

        Query not() {
            if (peek() != null && peek().is("NOT")) {
                pos++;
                final Query inner = not();
                return new Query() {
                    @Override
                    boolean matches(Map<String, Object> values, DataService ds) {
                        return !inner.matches(values, ds);
                    }
                };
            }
            return primary();
        }

        Query primary() {
            Token t = peek();
            if (t == null) {
                throw new IllegalArgumentException("Query ends too early");
            }
            pos++;
            if (t.is("(")) {
                Query q = or();
                if (peek() == null || !peek().is(")")) {
                    throw new IllegalArgumentException("Missing )");
                }
                pos++;
                return q;
            }
            if (!t.quoted && t.text.endsWith(":") && peek() != null && peek().is("(")) {
                pos++;
                String outer = groupField;
                groupField = t.text;
                Query q = or();
                if (peek() == null || !peek().is(")")) {
                    throw new IllegalArgumentException("Missing )");
                }
                pos++;
                groupField = outer;
                return q;
            }
            String text = groupField != null && unescapedColon(t.text) < 0 ? groupField + t.text : t.text;
            // a range "field:[from TO to]" comes as several tokens
            while (text.contains(":[") && !text.endsWith("]") && peek() != null) {
                text = text + " " + peek().text;
                pos++;
            }
            return term(text);
        }
    }

    private static int unescapedColon(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\\') {
                i++;
            } else if (s.charAt(i) == ':') {
                return i;
            }
        }
        return -1;
    }

    private static Query term(String raw) {
        if ("*:*".equals(raw)) {
            return all();
        }
        int colon = unescapedColon(raw);
        final String field = colon < 0 ? null : raw.substring(0, colon);
        String value = colon < 0 ? raw : raw.substring(colon + 1);
        if ("HAS_VALUE".equals(field)) {
            final String name = value;
            return new Query() {
                @Override
                boolean matches(Map<String, Object> values, DataService ds) {
                    Object v = ds.fieldValue(values, name);
                    return v != null && !(v instanceof List && ((List<?>) v).isEmpty());
                }
            };
        }
        if (field != null && value.startsWith("[") && value.endsWith("]") && value.contains(" TO ")) {
            String[] ends = value.substring(1, value.length() - 1).split(" TO ", 2);
            final String from = ends[0].trim();
            final String to = ends[1].trim();
            return new Query() {
                @Override
                boolean matches(Map<String, Object> values, DataService ds) {
                    Object v = ds.fieldValue(values, field);
                    if (v == null) {
                        return false;
                    }
                    // dates compare as yyyyMMdd, other values as text
                    if (v instanceof com.cydevia.core.util.types.DateOnly) {
                        v = ((com.cydevia.core.util.types.DateOnly) v).getDate();
                    }
                    String text = v instanceof java.util.Date ? new java.text.SimpleDateFormat("yyyyMMdd").format((java.util.Date) v) : text(v, ds);
                    // ends may name days relative to today ("$today-30d$")
                    return ("*".equals(from) || text.compareTo(ds.expandKeywords(from)) >= 0) && ("*".equals(to) || text.compareTo(ds.expandKeywords(to)) <= 0);
                }
            };
        }
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                regex.append(Pattern.quote(String.valueOf(value.charAt(++i))));
            } else if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        final Pattern pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        // an id may name its project as well: id:"<project>/<id>"
        final boolean projectQualifiedId = "id".equals(field) && value.contains("/");
        return new Query() {
            @Override
            boolean matches(Map<String, Object> values, DataService ds) {
                if (projectQualifiedId) {
                    return pattern.matcher(text(ds.fieldValue(values, "project.id"), ds) + "/" + text(ds.fieldValue(values, "id"), ds)).matches();
                }
                if (field == null) {
                    for (Object v : values.values()) {
                        if (valueMatches(v, pattern, ds)) {
                            return true;
                        }
                    }
                    return false;
                }
                String name = field.endsWith(".1") ? field.substring(0, field.length() - 2) : field;
                return valueMatches(ds.fieldValue(values, name), pattern, ds);
            }
        };
    }

    private static boolean valueMatches(Object v, Pattern pattern, DataService ds) {
        if (v instanceof List) {
            for (Object o : (List<?>) v) {
                if (valueMatches(o, pattern, ds)) {
                    return true;
                }
            }
            return false;
        }
        if (v instanceof Map) {
            // a stored structure is found by the objects it refers to, as <context>/<name> (e.g. linked work items)
            for (Object o : ((Map<?, ?>) v).values()) {
                if (o instanceof SubterraURI) {
                    com.cydevia.subterra.base.data.identification.IObjectId id = ds.getObjectIdForSubterraURI((SubterraURI) o);
                    if (pattern.matcher(id.getContextId().getContextName() + "/" + id.getLocalId().getObjectName()).matches()) {
                        return true;
                    }
                }
            }
            return false;
        }
        if (v instanceof SubterraURI && pattern.matcher(v.toString()).matches()) {
            // a reference is found by its URI as well (e.g. the votes of users)
            return true;
        }
        String text = text(v, ds);
        if (text == null) {
            return false;
        }
        if (pattern.matcher(text).matches()) {
            return true;
        }
        for (String word : text.split("\\s+")) {
            if (pattern.matcher(word).matches()) {
                return true;
            }
        }
        return false;
    }
}
