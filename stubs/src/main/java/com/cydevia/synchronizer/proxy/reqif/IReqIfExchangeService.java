// Stand-in for the host synchronizer's service that imports and exports specifications as ReqIF files.
package com.cydevia.synchronizer.proxy.reqif;

import com.cydevia.synchronizer.ExportResult;
import com.cydevia.synchronizer.proxy.configuration.ReqIfConfiguration;
import com.cydevia.synchronizer.proxy.configuration.SpecificationConfiguration;
import com.cydevia.synchronizer.proxy.reqif.model.ReqIfFile;

import java.util.Collection;

public interface IReqIfExchangeService {

    /** The documents and specifications of the project's ReqIF file; null where there is no such file. */
    ReqIfFile loadReqIfFile(String projectId, String fileName);

    /** The version of the configured file; null where it cannot be told. */
    ReqIfVersion loadVersion(ReqIfConfiguration configuration);

    void startImport(Collection<SpecificationConfiguration> configurations, String projectId);

    /** Writes a new ReqIF file of the version for the configuration, titled after the document. */
    void prepareReqIfFile(String projectId, String documentTitle, SpecificationConfiguration configuration, ReqIfVersion version);

    /** Starts the export; the id of its job. */
    String startExport(String projectId, Collection<SpecificationConfiguration> configurations);

    /** Waits (at most the time in ms) for the export job to end. */
    ExportResult waitForExport(String jobId, int timeout);
}
