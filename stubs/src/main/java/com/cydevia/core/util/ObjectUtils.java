// Stand-in for the host's object helpers.
package com.cydevia.core.util;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static <T> T notNull(T value) {
        if (value == null) {
            throw new IllegalStateException("Unexpected null value");
        }
        return value;
    }

    public static boolean emptyString(String s) {
        return s == null || s.isEmpty();
    }

    /** True when both are null or equal. */
    public static boolean equalsWithNull(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
