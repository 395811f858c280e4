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

    /** Throws the exception itself where it is unchecked, otherwise the wrapper. */
    public static void rethrowAsUnchecked(Throwable e, RuntimeException wrapper) {
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        if (e instanceof Error) {
            throw (Error) e;
        }
        throw wrapper;
    }

    /** Thrown after a call that always throws, where the compiler needs a statement that ends the block. */
    public static class UnreachableStatementError extends Error {

        private static final long serialVersionUID = 1L;

        public UnreachableStatementError() {
            super("Unreachable statement reached");
        }
    }
}
