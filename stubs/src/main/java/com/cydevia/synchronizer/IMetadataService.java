// Stand-in for the host synchronizer's service that reads the metadata (types, fields) of either side of a synchronization.
package com.cydevia.synchronizer;

import com.cydevia.synchronizer.model.IProxyMetadata;
import com.cydevia.synchronizer.proxy.configuration.ReqIfConfiguration;
import com.cydevia.synchronizer.proxy.cydevia.CydeviaProxyConfiguration;

import java.util.Collection;

public interface IMetadataService {

    /** The types and fields of the project's items as the configuration sees them. */
    IProxyMetadata loadMetadata(String projectId, CydeviaProxyConfiguration configuration);

    /** The types and attributes of the ReqIF specification of the configuration. */
    IProxyMetadata loadMetadata(String projectId, ReqIfConfiguration configuration);

    /** As above, only the named types. */
    IProxyMetadata loadMetadata(String projectId, ReqIfConfiguration configuration, Collection<String> requiredTypes);
}
