// Stand-in for the host synchronizer's failure of a synchronization.
package com.cydevia.synchronizer;

public class SynchronizationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SynchronizationException(String message) {
        super(message);
    }

    public SynchronizationException(String message, Throwable cause) {
        super(message, cause);
    }
}
