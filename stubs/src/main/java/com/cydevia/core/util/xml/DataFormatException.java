// Stand-in for the host's error for a text that is not in the expected XML Schema lexical form.
package com.cydevia.core.util.xml;

public class DataFormatException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataFormatException(String message) {
        super(message);
    }
}
