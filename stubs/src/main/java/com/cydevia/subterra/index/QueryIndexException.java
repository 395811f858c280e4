// Stand-in for the host's failure of a query text (it can't be parsed).
package com.cydevia.subterra.index;

public class QueryIndexException extends Exception {

    private static final long serialVersionUID = 1L;

    public QueryIndexException(String message, Throwable cause) {
        super(message, cause);
    }
}
