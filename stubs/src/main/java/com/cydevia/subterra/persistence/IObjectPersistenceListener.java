// Stand-in for the host's listener on objects that a persistence module creates, modifies or removes.
package com.cydevia.subterra.persistence;

import java.util.Collection;

public interface IObjectPersistenceListener {

    void objectsCreated(Collection uris);

    void objectsModified(Collection uris);

    void objectsRemoved(Collection uris);

    /** Ends a batch of events (revision may be null). */
    void revisionEnd(String revision);

    /** True while the events only re-announce objects (startup). */
    void setReindex(boolean reindex);
}
