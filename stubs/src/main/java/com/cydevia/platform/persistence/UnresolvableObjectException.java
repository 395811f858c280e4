// Stand-in for the host's error on reading an object whose data does not exist.
package com.cydevia.platform.persistence;

public class UnresolvableObjectException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnresolvableObjectException(Throwable cause) {
        super(cause);
    }
}
