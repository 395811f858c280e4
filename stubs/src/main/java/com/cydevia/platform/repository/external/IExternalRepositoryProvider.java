// Stand-in for the host platform's provider of external (non-default) repositories and their configuration.
package com.cydevia.platform.repository.external;

public interface IExternalRepositoryProvider {

    /** The id of the kind of repositories the provider serves. */
    String getProviderId();

    /** A new configuration of the provider's kind with nothing set (the template of a new repository). */
    IExternalRepositoryConfiguration createEmptyConfiguration();

    /** An external repository with its configuration. */
    interface IExternalRepository {

        /** The URL that shows the changed location in the repository's browser. */
        String getViewLocationURL(com.cydevia.platform.service.repository.ILocationChangeMetaData metaData);

        IExternalRepositoryConfiguration getConfiguration();

        /** The context the repository is configured for. */
        com.cydevia.subterra.base.data.identification.IContextId getContextId();
    }

    /** The configured settings of an external repository. */
    interface IExternalRepositoryConfiguration {

        /** The name shown for the repository; null when none is configured. */
        String getName();

        /** The configuration's id, unique among the configurations of its context. */
        String getId();
    }
}
