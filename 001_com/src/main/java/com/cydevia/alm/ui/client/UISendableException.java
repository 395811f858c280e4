package com.cydevia.alm.ui.client;

/**
 * Error that happened elsewhere (e.g. on the server) and is shown in the client's error dialog,
 * with the original stack trace as text.
 */
public class UISendableException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The trace is kept as text so it can go along with the message; it is null after the
     * no-argument constructor.
     */
    private String stacktrace;

    // gwt
    public UISendableException() {
    }

    public UISendableException(String message, String stacktrace) {
        super(message);
        this.stacktrace = stacktrace;
    }

    /**
     * The original stack trace, or null when unknown.
     */
    public String getStacktrace() {
        return stacktrace;
    }
}
