package com.cydevia.alm.ws.mapping;

/**
 * Thrown when a field value or type cannot be mapped between its stored form and the form sent
 * over the web service.
 */
public class MappingException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, so callers must handle a value that cannot be mapped. It carries a message only, no
     * cause.
     */
    public MappingException(String message) {
        super(message);
    }
}
