// Stand-in for the host's context in which attachment names need not be read, for the current thread while open.
package com.cydevia.platform.spi.cache;

public class IgnoreAttachmentNameContext implements AutoCloseable {

    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    public IgnoreAttachmentNameContext() {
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
