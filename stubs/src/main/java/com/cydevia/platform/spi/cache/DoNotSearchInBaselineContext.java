// Stand-in for the host's context in which searches do not look into baselines (history), for the current thread while open.
package com.cydevia.platform.spi.cache;

public class DoNotSearchInBaselineContext implements AutoCloseable {

    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    public DoNotSearchInBaselineContext() {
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
