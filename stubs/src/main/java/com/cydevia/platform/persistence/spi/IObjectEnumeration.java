// Stand-in for the host's enumeration whose options are persistent objects (e.g. "@document": the documents of a project).
package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObject;

public interface IObjectEnumeration<T extends IEnumOption> extends IEnumeration<T> {

    /** The option standing for the object. */
    T wrapObject(IPObject object);
}
