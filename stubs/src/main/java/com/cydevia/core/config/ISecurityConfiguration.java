// Stand-in for the host's security settings.
package com.cydevia.core.config;

public interface ISecurityConfiguration {

    boolean canExecuteBuilds();

    boolean canExecuteCalculations();

    /** Whether users log in by the server's own password check; the stand-in has no other authentication. */
    default boolean isDefaultAuthMethod() {
        return true;
    }
}
