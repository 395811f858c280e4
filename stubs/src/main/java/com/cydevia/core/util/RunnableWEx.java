// Stand-in for the host's runnable that may throw and may return a value.
package com.cydevia.core.util;

public abstract class RunnableWEx<T> implements Runnable {

    /** The work; may throw any exception. */
    public abstract T runWEx() throws Exception;

    /** Runs the work and returns its result; a checked exception is rethrown unchanged (sneakily). */
    public T runWRet() {
        try {
            return runWEx();
        } catch (Exception e) {
            throw RunnableWEx.<RuntimeException>sneaky(e);
        }
    }

    @Override
    public void run() {
        runWRet();
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E sneaky(Throwable e) throws E {
        throw (E) e;
    }
}
