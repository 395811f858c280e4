package com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization;

import org.jetbrains.annotations.NotNull;

/**
 * JavaScript string, number or boolean literal.
 */
public class JavaScriptPrimitive implements JavaScriptAttributeValue {
    private final @NotNull String literal;

    public JavaScriptPrimitive(@NotNull String value) {
        this.literal = quote(value);
    }

    public JavaScriptPrimitive(@NotNull Number value) {
        // Written as Number.toString gives it, e.g. 2.5 or 1.0E10 for a Double, both valid
        // JavaScript numbers.
        this.literal = value.toString();
    }

    public JavaScriptPrimitive(boolean value) {
        this.literal = value ? "true" : "false";
    }

    /**
     * The text as a double-quoted JavaScript string, with quotes, backslashes, line breaks and
     * "</" escaped so it can sit inside a script element.
     */
    public static @NotNull String quote(@NotNull String value) {
        StringBuilder result = new StringBuilder(value.length() + 2);
        result.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                    result.append("\\\"");
                    break;
                case '\\':
                    result.append("\\\\");
                    break;
                case '\n':
                    result.append("\\n");
                    break;
                case '\r':
                    result.append("\\r");
                    break;
                case '\t':
                    result.append("\\t");
                    break;
                case '/':
                    // Only a '/' right after '<' is escaped, so "a</b" becomes "a<\/b" and a
                    // closing script tag cannot end the script early; other slashes stay.
                    result.append(i > 0 && value.charAt(i - 1) == '<' ? "\\/" : "/");
                    break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        String hex = Integer.toHexString(c);
                        result.append("\\u");
                        for (int k = hex.length(); k < 4; k++) {
                            result.append('0');
                        }
                        result.append(hex);
                    } else {
                        result.append(c);
                    }
            }
        }
        result.append('"');
        return result.toString();
    }

    @Override
    public String toString() {
        return literal;
    }
}
