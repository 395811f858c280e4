// Stand-in for the host's description of a repository.
package com.cydevia.platform.service.repository;

import com.cydevia.subterra.base.location.ILocation;

import java.net.URI;
import java.net.URL;
import com.cydevia.subterra.base.location.Location;

public interface IRepositoryInfo {

    String getRepositoryName();

    URI getRepositoryUri();

    /** The URL under which the location can be read from outside the server. */
    URL getAccessibleURLForLocation(ILocation location);

    /** Whether the URL is one of this repository's accessible URLs. */
    default boolean ownsURI(URI uri) {
        String base = getAccessibleURLForLocation(getRootLocation()).toString();
        String u = uri.toString();
        return u.equals(base) || u.startsWith(base.endsWith("/") ? base : base + "/");
    }

    /** The root folder of the repository. */
    default ILocation getRootLocation() {
        return Location.getLocationWithRepository(getRepositoryName(), "/");
    }

    /** Negative, zero or positive as the first revision is before, the same as or after the second (revisions are numbers). */
    default int compareRevisions(String revisionA, String revisionB) {
        return Long.compare(Long.parseLong(revisionA), Long.parseLong(revisionB));
    }

    /** Orders revisions as compareRevisions does. */
    default java.util.Comparator<String> getRevisionComparator() {
        return this::compareRevisions;
    }

    /** The URI under which users reach the repository: the accessible URL of its root folder. */
    default URI getRepositoryUriForUI() {
        return URI.create(getAccessibleURLForLocation(getRootLocation()).toString());
    }
}
