/*
 * Unchecked exception that signals an internal configuration problem; its four constructors pass
 * the message and cause straight to RuntimeException, so callers need not declare it.
 */
package com.cydevia.alm.ws;

/**
 * Thrown when an internal configuration problem occurs
 */
public class InternalConfigurationException extends RuntimeException {

    public InternalConfigurationException() {
        super();
    }

    public InternalConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public InternalConfigurationException(String message) {
        super(message);
    }

    public InternalConfigurationException(Throwable cause) {
        super(cause);
    }


}
