// Stand-in for the host's set of enumeration options kept in a field of a persistent object.
package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.IEnumOption;

import java.util.Set;

public interface IEnumSet<T extends IEnumOption> extends Set<T> {

    /** Whether an option with the id is in the set. */
    boolean containsOption(String optionId);

    /** Adds the option with the id (wrapped by the field's enumeration); false if it was there. */
    boolean addOption(String optionId);
}
