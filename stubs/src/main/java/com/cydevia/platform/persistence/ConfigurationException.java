// Stand-in for the host's error in a configuration of the persistence (e.g. a custom field's definition that can't be used).
package com.cydevia.platform.persistence;

public class ConfigurationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
