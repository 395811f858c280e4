// Stand-in for the host's option of an enumeration.
package com.cydevia.platform.persistence;

import java.util.Properties;

public interface IEnumOption {

    String getEnumId();

    String getId();

    String getName();

    /** True for an option whose id the enumeration no longer holds. */
    boolean isPhantom();

    /** True for the option a new value gets. */
    boolean isDefault();

    int getSequenceNumber();

    /** A further property of the option (e.g. "description"), or null. */
    String getProperty(String key);

    /** All further properties of the option. */
    Properties getProperties();

    /** Whether the option is not offered for new values (the property "hidden" is "true"). */
    default boolean isHidden() {
        return "true".equals(getProperty("hidden"));
    }
}
