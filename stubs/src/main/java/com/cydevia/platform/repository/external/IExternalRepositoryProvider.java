// Stand-in for the host platform's provider of external (non-default) repositories and their configuration.
package com.cydevia.platform.repository.external;

public interface IExternalRepositoryProvider {

    /** An external repository with its configuration. */
    interface IExternalRepository {

        /** The URL that shows the changed location in the repository's browser. */
        String getViewLocationURL(com.cydevia.platform.service.repository.ILocationChangeMetaData metaData);

        IExternalRepositoryConfiguration getConfiguration();
    }

    /** The configured settings of an external repository. */
    interface IExternalRepositoryConfiguration {

        /** The name shown for the repository; null when none is configured. */
        String getName();

        /** The configuration's id, unique among the configurations of its context. */
        String getId();
    }
}
