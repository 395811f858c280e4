// Stand-in for the host index's marker that fields are being indexed as placeholders of a later (asynchronous) run; inside it, costly index functions give no terms.
package com.cydevia.subterra.index.ext;

public final class DataObjectIndexContext implements AutoCloseable {

    private static final ThreadLocal<Boolean> FAKE_ASYNC = new ThreadLocal<>();

    private final Boolean previous;

    /** Opens the scope on the current thread until closed. */
    public DataObjectIndexContext(boolean fakeAsyncField) {
        previous = FAKE_ASYNC.get();
        FAKE_ASYNC.set(fakeAsyncField);
    }

    /** Whether the current thread indexes placeholders of asynchronous fields. */
    public static boolean isFakeAsyncField() {
        return Boolean.TRUE.equals(FAKE_ASYNC.get());
    }

    @Override
    public void close() {
        FAKE_ASYNC.set(previous);
    }
}
