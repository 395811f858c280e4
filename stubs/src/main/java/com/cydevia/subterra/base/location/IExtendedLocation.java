// Stand-in for the host's location of a resource together with a position in it and a branch.
package com.cydevia.subterra.base.location;

public interface IExtendedLocation {

    ILocation getLocation();

    /** The position in the resource (e.g. a line number). */
    String getPosition();

    /** The branch; null for the main line. */
    String getBranch();
}
