package com.cydevia.alm.tracker.importer.docanalysis;

/**
 * The document to import is not of a recognized type or format.
 */
public class InvalidDocumentException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidDocumentException(String message) {
        super(message);
    }

    /**
     * As in Exception(Throwable), the message is the cause's toString, or null without a cause.
     */
    public InvalidDocumentException(Throwable cause) {
        super(cause);
    }

    public InvalidDocumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
