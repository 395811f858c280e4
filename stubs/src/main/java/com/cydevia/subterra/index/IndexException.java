// Stand-in for the host's failure of the index.
package com.cydevia.subterra.index;

public class IndexException extends Exception {

    private static final long serialVersionUID = 1L;

    public IndexException(String message, Throwable cause) {
        super(message, cause);
    }
}
