// Stand-in for the host's list of enumeration options kept in a field of a persistent object.
package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.IEnumOption;

import java.util.List;

public interface IEnumList<T extends IEnumOption> extends List<T> {

    /** Whether an option with the id is in the list. */
    boolean containsOption(String optionId);

    /** Adds the option with the id (wrapped by the field's enumeration); false if it was there. */
    boolean addOption(String optionId);
}
