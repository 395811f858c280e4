// Stand-in for the host's error of a configuration file that cannot be read or written.
package com.cydevia.platform.repository.config;

import com.cydevia.subterra.base.location.ILocation;

public class RepositoryConfigurationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ILocation location;

    public RepositoryConfigurationException(ILocation location, Throwable cause) {
        this(location, "Invalid configuration " + location, cause);
    }

    public RepositoryConfigurationException(ILocation location, String message, Throwable cause) {
        super(message + (cause != null && cause.getMessage() != null ? ": " + cause.getMessage() : ""), cause);
        this.location = location;
    }

    public ILocation getLocation() {
        return location;
    }
}
