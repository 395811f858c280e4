// Stand-in for the host's throwable helpers.
package com.cydevia.core.util;

public final class ThrowableUtils {

    private ThrowableUtils() {
    }

    /** A throwable whose stack trace is the caller's, for logging where something happened. */
    public static Throwable getTrace() {
        Throwable trace = new Throwable("Stack trace");
        StackTraceElement[] st = trace.getStackTrace();
        trace.setStackTrace(java.util.Arrays.copyOfRange(st, 1, st.length));
        return trace;
    }
}
