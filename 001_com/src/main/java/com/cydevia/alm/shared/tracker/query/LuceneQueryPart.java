/*
 * Models one field clause of a Lucene-style query and renders it as text. A part is in one of
 * three modes: a presence test (HAS_VALUE), a range from..to, or a list of values. The mutators
 * enforce that only one mode is set. toLuceneString picks the mode, adds the NOT prefix, and
 * escapes each value. encodeForParsing and decodeAfterParsing swap the $[user.id], $today-,
 * $today+ and * placeholders with letter-only tokens and back, so escaping leaves them intact.
 */
package com.cydevia.alm.shared.tracker.query;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LuceneQueryPart implements IsSerializable {
    /**
     * Values of these fields, and any value wrapped in double quotes, are emitted exactly as
     * stored, skipping escape.
     */
    private static final ImmutableStrictList<String> DO_NOT_ESCAPE_VALUES_FOR_FIELDS = new ImmutableStrictList<String>(new String[] { "backlinkedWorkItems", "outlineNumber", "TEST_RECORDS", "watchedBy", "PLAN", "SQL" });
    /**
     * Fields listed here get parentheses even around a single value, e.g. PLAN:(x).
     */
    private static final ImmutableStrictList<String> VALUES_IN_PARENTHESIS_FOR_FIELDS = new ImmutableStrictList<String>(new String[] { "PLAN" });
    private String fieldId;
    private boolean isHasValue;
    private String from;
    private String to;
    @NotNull
    private StrictListImpl<String> values = new StrictListImpl<String>();
    private boolean negative;

    @SuppressWarnings("unused")
    private LuceneQueryPart() {
    }

    public LuceneQueryPart(@NotNull String fieldId) {
        this.fieldId = fieldId;
    }

    @NotNull
    public String getFieldId() {
        return this.fieldId;
    }

    public boolean isHasValue() {
        return this.isHasValue;
    }

    @NotNull
    public LuceneQueryPart setIsHasValue(boolean isHasValue) {
        // Turning presence mode on is refused once values or a range exist; turning it off is
        // always allowed.
        if (isHasValue && (!this.values.isEmpty() || this.isRangeSet())) {
            throw new IllegalStateException();
        }
        this.isHasValue = isHasValue;
        return this;
    }

    public boolean isRangeSet() {
        return !StringUtils.isEmptyTrimmed(this.from) || !StringUtils.isEmptyTrimmed(this.from);
    }

    /**
     * @return pure search text (without escaping, operators)
     */
    @Nullable
    public String getFrom() {
        return this.from;
    }

    @NotNull
    public LuceneQueryPart setRange(@NotNull String from, @NotNull String to) {
        // The range is only accepted while the part holds no values and is not in presence mode;
        // both ends must be non-blank after trimming.
        if (this.values.isEmpty() && !this.isHasValue) {
            if (!StringUtils.isEmptyTrimmed(from) && !StringUtils.isEmptyTrimmed(to)) {
                this.from = LuceneQueryPart.decodeAfterParsing(from.trim());
                this.to = LuceneQueryPart.decodeAfterParsing(to.trim());
                return this;
            }

            throw new IllegalStateException("'from' or 'to' is empty.");
        }

        throw new IllegalStateException("Cannot set range when some values are already added or isHasValue.");
    }

    /**
     * @return pure search text (without escaping, operators)
     */
    @Nullable
    public String getTo() {
        return this.to;
    }

    @NotNull
    public ImmutableStrictList<String> getValues() {
        return this.values.toImmutable();
    }

    /**
     * @param value pure search text (without escaping, operators)
     */
    @NotNull
    public LuceneQueryPart addValue(@NotNull String value) {
        // The mirror of setRange's rule: values may only be added while no range or presence mode
        // is set, so call setIsHasValue or setRange before, not after, a mix.
        if (!this.isRangeSet() && !this.isHasValue) {
            if (StringUtils.isEmptyTrimmed(value)) {
                throw new IllegalStateException("'value' is empty.");
            }
            this.values.add(LuceneQueryPart.decodeAfterParsing(value.trim()));
            return this;
        }

        throw new IllegalStateException("Cannot add value when range is already set or isCustomFields");
    }

    public boolean isNegative() {
        return this.negative;
    }

    @NotNull
    public LuceneQueryPart setNegative(boolean negative) {
        this.negative = negative;
        return this;
    }

    /**
     * Appends the other part's values into this one and returns true only when the field ids
     * match, neither side has a range and both share the same negation; the other part is left
     * unchanged and false means nothing was merged.
     */
    public boolean merge(@NotNull LuceneQueryPart other) {
        if (this.fieldId.equals(other.getFieldId()) &&
                !this.isRangeSet() && !other.isRangeSet() &&
                this.isNegative() == other.isNegative()) {
            this.values.addAll(other.values);
            return true;
        }
        return false;
    }

    @NotNull
    public String toLuceneString() {
        StringBuilder builder = new StringBuilder();

        if (this.isNegative()) {
            builder.append("NOT ");
        }

        if (this.isHasValue) {
            builder.append("HAS_VALUE").append(':').append(this.fieldId);
        } else {
            builder.append(this.fieldId).append(':');

            if (this.isRangeSet()) {
                this.appendRange(builder);
            } else {
                this.appendValues(builder);
            }
        }
        return builder.toString();
    }

    private void appendRange(@NotNull StringBuilder builder) {
        // Example: from $today-0 and to $today+2 on field due yield due:[$today-0 TO $today+2],
        // because the placeholders survive escapeValue.
        builder
                .append('[')
                .append(this.escapeValue(this.from))
                .append(" TO ")
                .append(this.escapeValue(this.to))
                .append(']');
    }

    private void appendValues(@NotNull StringBuilder builder) {
        // A single value is written bare, e.g. status:open, unless the field is in the parenthesis
        // list.
        boolean addParenthesis = this.values.size() > 1 || LuceneQueryPart.VALUES_IN_PARENTHESIS_FOR_FIELDS.contains(this.fieldId);
        if (addParenthesis) {
            builder.append('(');
        }
        // values are separated by a single space
        boolean first = true;
        for (String value : this.values) {
            if (first) {
                first = false;
            } else {
                builder.append(' ');
            }
            builder.append(this.escapeValue(value));
        }

        if (addParenthesis) {
            builder.append(')');
        }
    }

    @NotNull
    private String escapeValue(@NotNull String value) {
        if (value.startsWith("\"") && value.endsWith("\"") || LuceneQueryPart.DO_NOT_ESCAPE_VALUES_FOR_FIELDS.contains(this.fieldId)) {
            return value;
        }

        // Placeholders are hidden as letter-only tokens first, so escape cannot add backslashes
        // inside them, then restored; e.g. $[user.id] keeps its brackets unescaped.
        value = LuceneQueryPart.encodeForParsing(value);
        value = LuceneQueryPart.escape(value);
        return LuceneQueryPart.decodeAfterParsing(value);
    }

    public static String escape(@NotNull String value) {
        // The backslash comes first in this list, so backslashes added for later characters are
        // not doubled; e.g. a(b becomes a\(b rather than a\\(b.
        String escapedCharacters = "\\+-!(){}[]^\"~:";

        // each special character is prefixed by a backslash
        for (int i = 0; i < escapedCharacters.length(); i++) {
            String target = escapedCharacters.substring(i, i + 1);
            value = value.replace(target, new StringBuilder("\\").append(target).toString());
        }

        // <unfortunately escaped characters - fortunately this is two chars that can be escaped by same way>
        value = value.replace("&&", "\\&&").replace("||", "\\||");
        // </unfortunately escaped characters>

        if (value.contains(" ")) {
            value = new StringBuilder(String.valueOf('"')).append(value).append('"').toString();
        }

        return value;
    }

    @Override
    public String toString() {
        return new StringBuilder("InitialBubbleQuery [fieldId=").append(this.fieldId).append(", negative=").append(this.negative).append(", from=").append(this.from).append(", to=").append(this.to).append(", values=").append(this.values).append("]").toString();
    }

    @NotNull
    public static String encodeForParsing(@NotNull String value) {
        value = value.replace("$[user.id]", "xxxuseridxxx");
        value = value.replace("$today-", "xxxtodayminusxxx"); // For example: from:$today-0 to:$today+2
        value = value.replace("$today+", "xxxtodayplusxxx"); // For example: from:$today-0 to:$today+2
        value = value.replace("*:*", "xxxstarcolonstarxxx");
        value = value.replace("*", "xxxstarxxx");
        value = value.replace("xxxstarcolonstarxxx", "*:*");
        return value;
    }

    @NotNull
    public static String decodeAfterParsing(@NotNull String value) {
        value = value.replace("xxxuseridxxx", "$[user.id]");
        value = value.replace("xxxtodayminusxxx", "$today-");
        value = value.replace("xxxtodayplusxxx", "$today+");
        value = value.replace("xxxstarxxx", "*");
        return value;
    }
}
