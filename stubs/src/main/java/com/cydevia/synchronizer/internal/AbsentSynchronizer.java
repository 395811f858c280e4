// Stand-in for the host synchronizer's services (DOORS connections, metadata of either side, actions on items, ReqIF files, their exchange and the configurations of specifications) where no synchronizer is installed: each call fails with a SynchronizationException; the factory of configuration services hands out this one.
package com.cydevia.synchronizer.internal;

import com.cydevia.synchronizer.ExportResult;
import com.cydevia.synchronizer.IMetadataService;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.model.IProxyMetadata;
import com.cydevia.synchronizer.proxy.configuration.IConfigurationService;
import com.cydevia.synchronizer.proxy.configuration.IConfigurationServiceFactory;
import com.cydevia.synchronizer.proxy.configuration.ReqIfConfiguration;
import com.cydevia.synchronizer.proxy.configuration.SpecificationConfiguration;
import com.cydevia.synchronizer.proxy.configuration.SpecificationTemplate;
import com.cydevia.synchronizer.proxy.cydevia.CydeviaProxyConfiguration;
import com.cydevia.synchronizer.proxy.cydevia.IActionFactory;
import com.cydevia.synchronizer.proxy.cydevia.IMoveToTrashAction;
import com.cydevia.synchronizer.proxy.cydevia.ISetAttributeAction;
import com.cydevia.synchronizer.proxy.doors.IDoorsConnection;
import com.cydevia.synchronizer.proxy.doors.IDoorsService;
import com.cydevia.synchronizer.proxy.reqif.IReqIfExchangeService;
import com.cydevia.synchronizer.proxy.reqif.IReqIfRepository;
import com.cydevia.synchronizer.proxy.reqif.ReqIfVersion;
import com.cydevia.synchronizer.proxy.reqif.model.ReqIfFile;

import java.io.InputStream;
import java.util.Collection;

public class AbsentSynchronizer implements IDoorsService, IMetadataService, IActionFactory, IReqIfExchangeService, IReqIfRepository,
        IConfigurationServiceFactory, IConfigurationService {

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

    @Override
    public ReqIfFile loadReqIfFile(String projectId, String fileName) {
        throw absent();
    }

    @Override
    public ReqIfVersion loadVersion(ReqIfConfiguration configuration) {
        throw absent();
    }

    @Override
    public void startImport(Collection<SpecificationConfiguration> configurations, String projectId) {
        throw absent();
    }

    @Override
    public void prepareReqIfFile(String projectId, String documentTitle, SpecificationConfiguration configuration, ReqIfVersion version) {
        throw absent();
    }

    @Override
    public String startExport(String projectId, Collection<SpecificationConfiguration> configurations) {
        throw absent();
    }

    @Override
    public ExportResult waitForExport(String jobId, int timeout) {
        throw absent();
    }

    @Override
    public boolean isFileExists(String projectId, String fileName) {
        throw absent();
    }

    @Override
    public void updateFileContent(InputStream content, String projectId, String fileName) {
        throw absent();
    }

    @Override
    public IConfigurationService create(IReqIfRepository repository) {
        return this;
    }

    @Override
    public SpecificationConfiguration loadConfiguration(String projectId, String specificationId) {
        throw absent();
    }

    @Override
    public void saveConfiguration(String projectId, String specificationId, SpecificationConfiguration configuration) {
        throw absent();
    }

    @Override
    public void saveConfigurationAsTemplate(String projectId, String templateName, SpecificationTemplate template) {
        throw absent();
    }

    @Override
    public Collection<SpecificationTemplate> loadTemplates(String projectId) {
        throw absent();
    }

    @Override
    public Collection<SpecificationConfiguration> findConfigurations(String projectId, String space, String document, boolean isMappedToDocument) {
        throw absent();
    }
}
