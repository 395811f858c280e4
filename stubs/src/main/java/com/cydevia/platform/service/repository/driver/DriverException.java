// Stand-in for the host repository driver's error, with the kind of failure.
package com.cydevia.platform.service.repository.driver;

public class DriverException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** The kinds of driver failure. */
    public enum ErrorCode {
        AUTHORIZATION_FAILED, NOT_FOUND, CONFLICT, OTHER
    }

    private final ErrorCode errorCode;

    public DriverException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
