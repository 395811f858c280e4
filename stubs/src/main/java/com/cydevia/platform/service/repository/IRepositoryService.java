// Stand-in for the host platform's repository service (repositories are folders on disk).
package com.cydevia.platform.service.repository;

import com.cydevia.subterra.base.location.ILocation;

import java.util.Collection;
import java.net.URI;

public interface IRepositoryService {

    IRepositoryConnection getConnection(ILocation location);

    IRepositoryConnection getConnection(String repositoryName);

    IRepositoryReadOnlyConnection getReadOnlyConnection(ILocation location);

    /** The listener hears of changes of the given files. */
    void addFileChangesListener(IFileChangesListener listener, Collection<ILocation> locations);

    void removeFileChangesListener(IFileChangesListener listener);

    default IRepositoryReadOnlyConnection getReadOnlyConnection(String repositoryName) {
        return getConnection(repositoryName);
    }

    /** The description of the repository (null for an unknown name). */
    IRepositoryInfo getRepository(String repositoryName);

    /** The location a URL of getAccessibleURLForLocation stands for, or null for a URL of no repository. */
    ILocation getLocationForAccessibleURL(URI url);

    /** The repositories there are. */
    Collection<IRepositoryInfo> getRepositories();

    /** The URL, as a URI, under which the location can be read: its repository's accessible URL. */
    default URI getAccessibleURLForLocation(ILocation location) {
        IRepositoryInfo repository = getRepository(location.getRepositoryName());
        if (repository == null) {
            throw new RepositoryException("No repository " + location.getRepositoryName(), null);
        }
        return URI.create(repository.getAccessibleURLForLocation(location).toString());
    }

    /** The repository the location lies in. */
    default IRepositoryInfo getRepository(ILocation location) {
        return getRepository(location.getRepositoryName());
    }
}
