// Stand-in for the host's conversions of loosely typed values (texts, numbers) to booleans and numbers.
package com.cydevia.core.util.variables;

public final class ObjectHelper {

    private ObjectHelper() {
    }

    /** "true"/"false" (any case, trimmed) or a Boolean; anything else gives the default. */
    public static Boolean getBoolean(Object value, Boolean defaultValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value != null) {
            String s = value.toString().trim();
            if ("true".equalsIgnoreCase(s)) {
                return Boolean.TRUE;
            }
            if ("false".equalsIgnoreCase(s)) {
                return Boolean.FALSE;
            }
        }
        return defaultValue;
    }

    public static boolean getPBoolean(Object value, boolean defaultValue) {
        return getBoolean(value, defaultValue).booleanValue();
    }

    /** A Number's int value or a text parsed as int; anything else gives the default. */
    public static int getInt(Object value, int defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                return Integer.parseInt(value.toString().trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /** The value's text, or the default for null. */
    public static String getString(Object value, String defaultValue) {
        return value == null ? defaultValue : value.toString();
    }

    /** A Number's float value or a text parsed as float; anything else gives the default. */
    public static Float getFloat(Object value, Float defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        if (value != null) {
            try {
                return Float.parseFloat(value.toString().trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /** Whether the text is a whole number that fits a long. */
    public static boolean isLong(String text) {
        if (text == null) {
            return false;
        }
        try {
            Long.parseLong(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
