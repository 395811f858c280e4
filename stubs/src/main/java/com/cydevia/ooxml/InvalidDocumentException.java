// Stand-in for the host OOXML library's error for a file that is not a readable OOXML document.
package com.cydevia.ooxml;

public class InvalidDocumentException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidDocumentException(String message) {
        super(message);
    }

    public InvalidDocumentException(Throwable cause) {
        super(cause);
    }
}
