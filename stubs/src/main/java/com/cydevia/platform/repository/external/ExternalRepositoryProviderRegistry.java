// Stand-in for the host platform's registry of external repositories: the stand-in's repositories are all
// folders of the data folder, so no repository is external and no id names one.
package com.cydevia.platform.repository.external;

public class ExternalRepositoryProviderRegistry implements IExternalRepositoryProviderRegistry {

    public IExternalRepositoryProvider.IExternalRepository getRepositoryByUniqueId(String uniqueId) {
        return null;
    }
}
