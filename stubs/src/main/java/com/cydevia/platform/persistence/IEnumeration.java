// Stand-in for the host's enumeration: the options of a field, possibly depending on a controlling value.
package com.cydevia.platform.persistence;

import com.cydevia.platform.persistence.model.IPObject;

import java.util.List;

public interface IEnumeration<T extends IEnumOption> {

    T wrapOption(String optionId);

    T wrapOption(String optionId, IPObject pobject);

    T wrapOption(String optionId, Object controlValue);

    T getDefaultOption(Object controlValue);

    /** The key of the controlling field, or null. */
    String getControlKey();

    List<T> getAvailableOptions(Object controlValue);

    /** The available options plus the current value where it is not among them. */
    List<T> getAvailableOptions(Object controlValue, IEnumOption currentValue);

    List<T> getAllOptions();
}
