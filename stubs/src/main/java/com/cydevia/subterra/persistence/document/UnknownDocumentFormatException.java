// Stand-in for the host persistence's error of a document format (or content) that no document processor handles.
package com.cydevia.subterra.persistence.document;

import com.cydevia.subterra.persistence.PersistenceException;

public class UnknownDocumentFormatException extends PersistenceException {

    private static final long serialVersionUID = 1L;

    public UnknownDocumentFormatException(String message) {
        super(message);
    }

    public UnknownDocumentFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
