// Stand-in for the host's object that hands out adapters (e.g. its transformer) for a class.
package com.cydevia.platform.persistence.model;

public interface IAdaptable {

    /** The adapter of the class, or null where there is none. */
    Object adapt(Class adapterClass);
}
