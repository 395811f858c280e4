// Stand-in for the host's unchecked error of persistence operations.
package com.cydevia.platform.persistence;

public class PException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PException(String message) {
        super(message);
    }

    public PException(String message, Throwable cause) {
        super(message, cause);
    }
}
