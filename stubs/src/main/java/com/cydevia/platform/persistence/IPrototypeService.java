// Stand-in for the host's registry of prototypes of persistent objects and of structures.
package com.cydevia.platform.persistence;

import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.data.model.IStructType;

public interface IPrototypeService {

    IPrototype getPrototype(String prototypeName);

    /** The type of the structure with the id (e.g. "LinkedWorkItem"). */
    IStructType getStructPrototype(String structId);

    /** The data prototype of the prototype with the name. */
    com.cydevia.subterra.base.data.model.IDataPrototype getDataPrototype(String prototypeName);
}
