// Stand-in for the host's event of a committed change: the objects modified by one revision.
package com.cydevia.platform.persistence.events;

import com.cydevia.platform.persistence.model.IPObjectList;

public interface IPersistenceEvent {

    /** The objects the revision modified, as they are after it. */
    IPObjectList getModified();

    /** The revision before the change, to read the objects as they were. */
    String getPreviousRevision();

    /** The objects the revision created. */
    IPObjectList getCreated();

    /** The objects the revision deleted, as they were before it. */
    IPObjectList getDeleted();

    /** The revision that made the change. */
    String getRevision();
}
