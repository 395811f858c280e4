// Stand-in for the host's record of one location changed in a revision.
package com.cydevia.platform.service.repository;

import com.cydevia.subterra.base.location.ILocation;

public interface ILocationChangeMetaData {

    /** The location after the change; null where the change deleted it. */
    ILocation getChangeLocationTo();

    /** The location before the change; null where the change created it (as for a record that names only its target). */
    default ILocation getChangeLocationFrom() {
        return null;
    }
}
