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

    /** The first throwable of the type in the cause chain (the throwable itself included); null when there is none. */
    @SuppressWarnings("unchecked")
    public static <T extends Throwable> T findException(Throwable t, Class<?> type) {
        for (Throwable cause = t; cause != null; cause = cause.getCause() != cause ? cause.getCause() : null) {
            if (type.isInstance(cause)) {
                return (T) cause;
            }
        }
        return null;
    }

    /** The message of the first user-friendly exception in the cause chain; null when there is none. */
    public static String handleUserFriendlyExceptions(Throwable t) {
        Throwable friendly = findException(t, IUserFriendlyException.class);
        return friendly != null ? friendly.getMessage() : null;
    }

    /** The message of the deepest cause (its class name where it has none). */
    public static String getCauseMessage(Throwable t) {
        return getMessage(findDeapestCause(t));
    }
}
