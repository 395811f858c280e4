// Stand-in for the host's error of an object changed by someone else meanwhile.
package com.cydevia.subterra.persistence.identification;

import com.cydevia.subterra.persistence.PersistenceException;

public class ObjectConflictException extends PersistenceException {

    private static final long serialVersionUID = 1L;

    public ObjectConflictException(String message) {
        super(message);
    }
}
