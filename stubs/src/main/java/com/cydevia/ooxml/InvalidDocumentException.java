// Stand-in for the host OOXML library's error for a file that is not a readable OOXML document (unchecked: callers
// catch it around code that declares nothing).
package com.cydevia.ooxml;

public class InvalidDocumentException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidDocumentException(String message) {
        super(message);
    }

    public InvalidDocumentException(Throwable cause) {
        super(cause);
    }

    public InvalidDocumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
