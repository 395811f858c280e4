// Stand-in for the host's conversions of values given as text.
package com.cydevia.core.util.types;

public final class ConversionHelper {

    private ConversionHelper() {
    }

    /** The text as a decimal long (surrounding white space ignored), or the default where it is null or not one. */
    public static long getLong(String value, long defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
