// Stand-in for the host's record of one location changed in a revision.
package com.cydevia.platform.service.repository;

import com.cydevia.subterra.base.location.ILocation;

public interface ILocationChangeMetaData {

    /** The location after the change. */
    ILocation getChangeLocationTo();
}
