// Stand-in for the host's factory of an object-based enumeration: its options stand for persistent objects.
package com.cydevia.platform.persistence;

import com.cydevia.platform.persistence.model.IPObject;

public interface IEnumObjectFactory extends IEnumFactory {

    /** The name of the enumeration shown to users. */
    String getName();

    /** The name of the field that may hold an option of the enumeration, or null. */
    String getOptionalFieldName();

    /** The object the option stands for, or null where there is none. */
    IPObject getObject(IEnumOption option);
}
