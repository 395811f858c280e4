// Stand-in for the host's marker under which the current thread reads objects without permission checks, while open.
package com.cydevia.platform.spi.cache;

public class IgnorePermissionsContext implements AutoCloseable {

    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    public IgnorePermissionsContext() {
        DEPTH.set(DEPTH.get() + 1);
    }

    /** Whether the current thread is inside such a context. */
    public static boolean isActive() {
        return DEPTH.get() > 0;
    }

    @Override
    public void close() {
        DEPTH.set(DEPTH.get() - 1);
    }
}
