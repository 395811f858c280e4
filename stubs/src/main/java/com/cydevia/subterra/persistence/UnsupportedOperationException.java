// Stand-in for the host's error of an operation a persistence module does not offer.
package com.cydevia.subterra.persistence;

public class UnsupportedOperationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnsupportedOperationException() {
        super();
    }

    public UnsupportedOperationException(String message) {
        super(message);
    }
}
