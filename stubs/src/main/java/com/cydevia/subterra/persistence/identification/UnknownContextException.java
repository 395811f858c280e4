// Stand-in for the host persistence's error of a context id no context has.
package com.cydevia.subterra.persistence.identification;

import com.cydevia.subterra.persistence.PersistenceException;

public class UnknownContextException extends PersistenceException {

    private static final long serialVersionUID = 1L;

    public UnknownContextException(String message) {
        super(message);
    }
}
