// Stand-in for the host's unchecked wrapper of a checked exception.
package com.cydevia.platform.persistence;

public class WrapperException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public WrapperException(Throwable cause) {
        super(cause);
    }

    public WrapperException(String message, Throwable cause) {
        super(message, cause);
    }
}
