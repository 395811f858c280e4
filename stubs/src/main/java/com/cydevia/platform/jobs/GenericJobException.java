// Stand-in for the host platform's job failure exception.
package com.cydevia.platform.jobs;

public class GenericJobException extends Exception {

    private static final long serialVersionUID = 1L;

    public GenericJobException(String message) {
        super(message);
    }

    public GenericJobException(String message, Throwable cause) {
        super(message, cause);
    }

    public GenericJobException(Throwable cause) {
        super(cause);
    }
}
