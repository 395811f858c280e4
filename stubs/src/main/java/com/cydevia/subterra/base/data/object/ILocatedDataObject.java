// Stand-in for the host's view of a data object that knows where it is stored.
package com.cydevia.subterra.base.data.object;

import com.cydevia.subterra.base.location.ILocation;

public interface ILocatedDataObject {

    /** The location of the file that holds the object, or null. */
    ILocation getLocation();
}
