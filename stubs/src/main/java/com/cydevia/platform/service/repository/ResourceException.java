// Stand-in for the host's failure to use a resource of the repository.
package com.cydevia.platform.service.repository;

import com.cydevia.subterra.base.location.ILocation;

public class ResourceException extends RepositoryException {

    private static final long serialVersionUID = 1L;

    private final ILocation location;

    public ResourceException(ILocation location, String message) {
        super(message + ": " + location);
        this.location = location;
    }

    public ILocation getLocation() {
        return location;
    }
}
