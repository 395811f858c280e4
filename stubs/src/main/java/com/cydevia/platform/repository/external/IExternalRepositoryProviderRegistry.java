// Stand-in for the host platform's registry of external repositories, by their unique id.
package com.cydevia.platform.repository.external;

public interface IExternalRepositoryProviderRegistry {

    /** Null when no external repository has that id. */
    IExternalRepositoryProvider.IExternalRepository getRepositoryByUniqueId(String uniqueId);

    /** The external repository with the name configured for the context, or null. */
    IExternalRepositoryProvider.IExternalRepository getRepository(String repositoryName, com.cydevia.subterra.base.data.identification.IContextId contextId);

    /** The external repositories configured for the context. */
    java.util.List<IExternalRepositoryProvider.IExternalRepository> getRepositories(com.cydevia.subterra.base.data.identification.IContextId contextId);

    /** The id that names the repository among all (getRepositoryByUniqueId gives it back). */
    String getRepositoryUniqueId(IExternalRepositoryProvider.IExternalRepository repository);

    /** The configurations of the external repositories of the context. */
    IExternalRepositoryProvider.IExternalRepositoryConfiguration[] getConfigurations(com.cydevia.subterra.base.data.identification.IContextId contextId);

    /** The installed providers of external repositories. */
    java.util.List<IExternalRepositoryProvider> getProviders();

    /** The provider of the id, or null. */
    IExternalRepositoryProvider getProvider(String providerId);

    /** Stores the configurations (in their order) as the external repositories of the context. */
    void setConfigurations(IExternalRepositoryProvider.IExternalRepositoryConfiguration[] configurations,
            com.cydevia.subterra.base.data.identification.IContextId contextId);
}
