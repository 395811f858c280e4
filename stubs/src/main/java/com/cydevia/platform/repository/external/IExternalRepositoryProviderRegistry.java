// Stand-in for the host platform's registry of external repositories, by their unique id.
package com.cydevia.platform.repository.external;

public interface IExternalRepositoryProviderRegistry {

    /** Null when no external repository has that id. */
    IExternalRepositoryProvider.IExternalRepository getRepositoryByUniqueId(String uniqueId);
}
