// Stand-in for the host's error of a text that is not a value of the expected type.
package com.cydevia.subterra.base.data.object;

public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }

    public ParseException(Throwable cause) {
        super(cause);
    }
}
