// Stand-in for the host's thread-bound context marker: open while the instance is not closed.
package com.cydevia.core.util.threads;

import java.util.ArrayDeque;
import java.util.Deque;

public class ThreadBasicContext implements AutoCloseable {

    private static final ThreadLocal<Deque<ThreadBasicContext>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    protected ThreadBasicContext() {
        OPEN.get().push(this);
    }

    /** Whether the current thread is inside an open context of the given class. */
    protected static boolean isIn(Class<?> contextClass) {
        for (ThreadBasicContext context : OPEN.get()) {
            if (contextClass.isInstance(context)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void close() {
        OPEN.get().remove(this);
    }
}
