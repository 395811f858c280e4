// Stand-in for the host platform's registry of external repositories: the stand-in's repositories are all
// folders of the data folder, so no repository is external and no id names one.
package com.cydevia.platform.repository.external;

public class ExternalRepositoryProviderRegistry implements IExternalRepositoryProviderRegistry {

    public IExternalRepositoryProvider.IExternalRepository getRepositoryByUniqueId(String uniqueId) {
        return null;
    }

    /** No repository is external, so none has the name. */
    public IExternalRepositoryProvider.IExternalRepository getRepository(String repositoryName, com.cydevia.subterra.base.data.identification.IContextId contextId) {
        return null;
    }

    /** No repository is external, so none is configured for any context. */
    public java.util.List<IExternalRepositoryProvider.IExternalRepository> getRepositories(com.cydevia.subterra.base.data.identification.IContextId contextId) {
        return new java.util.ArrayList<IExternalRepositoryProvider.IExternalRepository>();
    }

    /** The id of the repository's configuration. */
    public String getRepositoryUniqueId(IExternalRepositoryProvider.IExternalRepository repository) {
        return repository.getConfiguration().getId();
    }

    /** No repository is external, so no context configures one. */
    public IExternalRepositoryProvider.IExternalRepositoryConfiguration[] getConfigurations(com.cydevia.subterra.base.data.identification.IContextId contextId) {
        return new IExternalRepositoryProvider.IExternalRepositoryConfiguration[0];
    }

    /** No provider of external repositories is installed. */
    public java.util.List<IExternalRepositoryProvider> getProviders() {
        return new java.util.ArrayList<IExternalRepositoryProvider>();
    }

    /** No provider is installed, so none has the id. */
    public IExternalRepositoryProvider getProvider(String providerId) {
        return null;
    }

    /** With no provider, no configuration can be made: only the empty list, which every context keeps, can be stored. */
    public void setConfigurations(IExternalRepositoryProvider.IExternalRepositoryConfiguration[] configurations,
            com.cydevia.subterra.base.data.identification.IContextId contextId) {
        if (configurations.length > 0) {
            throw new IllegalArgumentException("No provider of external repositories is installed");
        }
    }
}
