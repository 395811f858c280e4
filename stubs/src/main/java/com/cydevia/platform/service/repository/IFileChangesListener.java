// Stand-in for the host platform's listener on changes of repository files.
package com.cydevia.platform.service.repository;

import com.cydevia.subterra.base.location.ILocation;

public interface IFileChangesListener {

    /** The location carries the revision of the change. */
    void resourceCreated(ILocation loc);

    void resourceModified(ILocation loc);

    void resourceDeleted(ILocation loc);
}
