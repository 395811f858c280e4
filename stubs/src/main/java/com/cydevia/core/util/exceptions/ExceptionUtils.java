// Stand-in for the host's exception helpers.
package com.cydevia.core.util.exceptions;

public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /** The innermost cause (the exception itself where it has none). */
    public static Throwable findDeapestCause(Throwable t) {
        Throwable result = t;
        while (result.getCause() != null && result.getCause() != result) {
            result = result.getCause();
        }
        return result;
    }

    /** The message, or the class name where there is none. */
    public static String getMessage(Throwable t) {
        return t.getMessage() != null ? t.getMessage() : t.getClass().getName();
    }

    /** The throwable's stack trace as printed by printStackTrace. */
    public static String getStackTrace(Throwable t) {
        java.io.StringWriter out = new java.io.StringWriter();
        t.printStackTrace(new java.io.PrintWriter(out));
        return out.toString();
    }
}
