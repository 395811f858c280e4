// Stand-in for the host's refusal to change an object that is read only (e.g. read in a read-only transaction or a baseline).
package com.cydevia.platform.persistence;

public class ReadOnlyException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ReadOnlyException(String message) {
        super(message);
    }
}
