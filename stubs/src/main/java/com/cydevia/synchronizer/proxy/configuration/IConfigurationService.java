// Stand-in for the host synchronizer's service that stores specification configurations and templates.
package com.cydevia.synchronizer.proxy.configuration;

import java.util.Collection;

public interface IConfigurationService {

    /** The configuration stored for the specification; null where none is. */
    SpecificationConfiguration loadConfiguration(String projectId, String specificationId);

    void saveConfiguration(String projectId, String specificationId, SpecificationConfiguration configuration);

    void saveConfigurationAsTemplate(String projectId, String templateName, SpecificationTemplate template);

    /** The templates of the project (null: the global ones). */
    Collection<SpecificationTemplate> loadTemplates(String projectId);

    /** The configurations of the project mapped (or not) to the document in the space. */
    Collection<SpecificationConfiguration> findConfigurations(String projectId, String space, String document, boolean isMappedToDocument);
}
