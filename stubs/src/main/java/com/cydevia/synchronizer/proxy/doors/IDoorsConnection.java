// Stand-in for the host synchronizer's connection to a DOORS client.
package com.cydevia.synchronizer.proxy.doors;

import com.cydevia.synchronizer.model.IProxyMetadata;
import com.cydevia.synchronizer.proxy.configuration.SpecificationConfiguration;

import java.util.Collection;
import java.util.List;

public interface IDoorsConnection {

    String getId();

    /** The script the DOORS client runs to connect. */
    String getConnectionScript();

    /** Waits until the DOORS client has connected. */
    void waitForClientConnection();

    /** The names of the DOORS projects. */
    Collection<String> loadProjects();

    IDoorsProject getProjectByName(String name);

    /** The metadata of the module. */
    IProxyMetadata loadMetadata(String moduleId);

    /** The stored configurations of the modules for the project. */
    Collection<SpecificationConfiguration> loadConfigurations(String projectId, List<String> moduleIds);

    void saveConfigurations(String projectId, Collection<SpecificationConfiguration> configurations);

    void startImport(String projectId, Collection<SpecificationConfiguration> configurations);

    void createCydeviaDocument(String projectId, String space, String document, String documentTypeId);

    /** Ends the connection with the DOORS client. */
    void close();
}
