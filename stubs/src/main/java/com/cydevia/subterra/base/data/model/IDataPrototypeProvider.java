// Stand-in for the host's registry of data prototypes by name.
package com.cydevia.subterra.base.data.model;

public interface IDataPrototypeProvider {

    /** Null where no prototype has the name. */
    IDataPrototype getDataPrototype(String name);
}
