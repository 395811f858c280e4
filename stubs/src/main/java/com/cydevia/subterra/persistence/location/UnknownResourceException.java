// Stand-in for the host persistence's error of a location that does not exist.
package com.cydevia.subterra.persistence.location;

import com.cydevia.subterra.persistence.PersistenceException;

public class UnknownResourceException extends PersistenceException {

    private static final long serialVersionUID = 1L;

    public UnknownResourceException(String message) {
        super(message);
    }
}
