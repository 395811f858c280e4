// Stand-in for the host's factory of adapters (e.g. a project seen as a tracker project) of persistent objects.
package com.cydevia.platform.persistence.model;

public interface IAdapterFactory {

    /** The object seen as the target class, or null where this factory does not adapt to it. */
    Object adapt(IPObject adaptable, Class targetClass);
}
