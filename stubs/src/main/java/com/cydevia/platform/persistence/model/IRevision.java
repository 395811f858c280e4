// Stand-in for the host's revision of the repository, kept as a persistent object.
package com.cydevia.platform.persistence.model;

import com.cydevia.platform.service.repository.ILocationChangeMetaData;

import java.util.Date;
import java.util.List;

public interface IRevision extends IPObject {

    /** The revision's name (number). */
    String getName();

    String getMessage();

    Date getCreated();

    /** The author's user id. */
    String getStringAuthor();

    String getRepositoryName();

    /** The URL of the revision in a repository browser; null, as the stand-in's repositories have no browser. */
    default String getViewURL() {
        return null;
    }

    /** The locations the revision changed. */
    List<ILocationChangeMetaData> getChangedLocations();

    /** Whether the revision is one of an external repository; the stand-in's repositories are all its own. */
    default boolean isExternal() {
        return false;
    }

    /** The URL of the change's diff in a repository browser; null, as the stand-in's repositories have no browser. */
    default String getLocationDiffURL(ILocationChangeMetaData change) {
        return null;
    }

    /** The URL of the changed location in a repository browser; null, as the stand-in's repositories have no browser. */
    default String getLocationURL(ILocationChangeMetaData change) {
        return null;
    }
}
