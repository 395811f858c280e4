// Stand-in for the host's revision of the repository, kept as a persistent object.
package com.cydevia.platform.persistence.model;

import java.util.Date;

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
}
