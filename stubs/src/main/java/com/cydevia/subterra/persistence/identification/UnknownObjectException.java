// Stand-in for the host's error of an object id no module knows.
package com.cydevia.subterra.persistence.identification;

import com.cydevia.subterra.persistence.PersistenceException;

public class UnknownObjectException extends PersistenceException {

    private static final long serialVersionUID = 1L;

    public UnknownObjectException(String message) {
        super(message);
    }

    public UnknownObjectException(com.cydevia.subterra.base.SubterraURI uri, String message) {
        super(message + " (" + uri + ")");
    }

    public UnknownObjectException(com.cydevia.subterra.base.SubterraURI uri) {
        super("Unknown object " + uri);
    }

    public UnknownObjectException(com.cydevia.subterra.base.location.ILocation location) {
        super("No object at " + location);
    }
}
