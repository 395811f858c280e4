// Stand-in for the host's context in which a field the user may not read reads as denied instead of failing.
package com.cydevia.platform.internal.security;

public class FieldReadDeniedContext implements AutoCloseable {

    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    public FieldReadDeniedContext() {
        DEPTH.set(DEPTH.get() + 1);
    }

    public static boolean isIn() {
        return DEPTH.get() > 0;
    }

    /** Whether the security configuration restricts reading single fields; the stand-in's does not. */
    public static boolean isPerFieldSecurityEnabled() {
        return Boolean.getBoolean("alm.perFieldSecurity");
    }

    @Override
    public void close() {
        DEPTH.set(DEPTH.get() - 1);
    }
}
