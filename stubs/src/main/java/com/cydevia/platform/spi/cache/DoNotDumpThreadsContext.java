// Stand-in for the host's marker that keeps the current thread out of thread dumps while open; it marks the thread by name.
package com.cydevia.platform.spi.cache;

public class DoNotDumpThreadsContext implements AutoCloseable {

    private static final String MARK = " [do-not-dump]";

    private final Thread thread = Thread.currentThread();
    private final String name = thread.getName();

    public DoNotDumpThreadsContext() {
        thread.setName(name + MARK);
    }

    /** Whether the thread is inside such a context. */
    public static boolean isMarked(Thread thread) {
        return thread.getName().endsWith(MARK);
    }

    @Override
    public void close() {
        thread.setName(name);
    }
}
