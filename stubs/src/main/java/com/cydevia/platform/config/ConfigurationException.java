// Stand-in for the host platform's configuration error (a kind of the core one).
package com.cydevia.platform.config;

public class ConfigurationException extends com.cydevia.core.config.ConfigurationException {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
