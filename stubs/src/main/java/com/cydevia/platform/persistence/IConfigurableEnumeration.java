// Stand-in for the host's enumeration whose options are read from a configuration (e.g. a type's status enumeration).
package com.cydevia.platform.persistence;

public interface IConfigurableEnumeration<T extends IEnumOption> extends IEnumeration<T> {

    /** The id of the configuration the options are read from. */
    String getConfigurationId();
}
