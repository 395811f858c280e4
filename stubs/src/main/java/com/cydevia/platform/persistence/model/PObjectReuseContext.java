// Stand-in for the host's context in which loaded objects are reused within the current thread while open.
package com.cydevia.platform.persistence.model;

public class PObjectReuseContext implements AutoCloseable {

    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    public PObjectReuseContext() {
        DEPTH.set(DEPTH.get() + 1);
    }

    public static boolean isIn() {
        return DEPTH.get() > 0;
    }

    @Override
    public void close() {
        DEPTH.set(DEPTH.get() - 1);
    }
}
