// Stand-in for the host persistence's error of a location that is in the way.
package com.cydevia.subterra.persistence.location;

import com.cydevia.subterra.persistence.PersistenceException;

public class ResourceConflictException extends PersistenceException {

    private static final long serialVersionUID = 1L;

    public ResourceConflictException(String message) {
        super(message);
    }
}
