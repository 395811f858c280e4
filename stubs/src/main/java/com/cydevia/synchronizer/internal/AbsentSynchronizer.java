// Stand-in for the host synchronizer's services (DOORS connections, metadata of either side, actions on items) where no synchronizer is installed: each call fails with a SynchronizationException.
package com.cydevia.synchronizer.internal;

import com.cydevia.synchronizer.IMetadataService;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.model.IProxyMetadata;
import com.cydevia.synchronizer.proxy.configuration.ReqIfConfiguration;
import com.cydevia.synchronizer.proxy.cydevia.CydeviaProxyConfiguration;
import com.cydevia.synchronizer.proxy.cydevia.IActionFactory;
import com.cydevia.synchronizer.proxy.cydevia.IMoveToTrashAction;
import com.cydevia.synchronizer.proxy.cydevia.ISetAttributeAction;
import com.cydevia.synchronizer.proxy.doors.IDoorsConnection;
import com.cydevia.synchronizer.proxy.doors.IDoorsService;

import java.util.Collection;

public class AbsentSynchronizer implements IDoorsService, IMetadataService, IActionFactory {

    private static SynchronizationException absent() {
        return new SynchronizationException("The synchronizer is not installed");
    }

    @Override
    public IDoorsConnection createConnection() {
        throw absent();
    }

    @Override
    public IProxyMetadata loadMetadata(String projectId, CydeviaProxyConfiguration configuration) {
        throw absent();
    }

    @Override
    public IProxyMetadata loadMetadata(String projectId, ReqIfConfiguration configuration) {
        throw absent();
    }

    @Override
    public IProxyMetadata loadMetadata(String projectId, ReqIfConfiguration configuration, Collection<String> requiredTypes) {
        throw absent();
    }

    @Override
    public IMoveToTrashAction createMoveToTrashAction() {
        throw absent();
    }

    @Override
    public ISetAttributeAction createSetAttributeAction(String id, String value) {
        throw absent();
    }
}
