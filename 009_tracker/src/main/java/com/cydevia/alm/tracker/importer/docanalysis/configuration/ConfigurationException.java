package com.cydevia.alm.tracker.importer.docanalysis.configuration;

/**
 * The import configuration cannot be read or does not fit the target.
 */
public class ConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    /**
     * Keeps the failure that made the configuration unusable as the cause.
     */
    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
