// Stand-in for the host's hook of values (e.g. lists of an object) that must be told when changed in place.
package com.cydevia.platform.persistence.model;

public interface IChangeListener {

    /** Marks the holder changed, so it is saved with its object. */
    void markChanged();
}
