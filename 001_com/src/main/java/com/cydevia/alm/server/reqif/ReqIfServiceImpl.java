/*
 * Serves the ReqIF import and export dialogs as an RPC servlet by delegating to the exchange
 * service, the configuration service and the ReqIF repository, with
 * SpecificationConfigurationConverter translating between shared DTOs and synchronizer
 * configuration objects in both directions. A typical flow is: upload and persist a file, list its
 * documents and specifications with loadReqIfContent, initialize and save per-specification
 * configurations (creating missing target documents on the way), load metadata for mapping, then
 * start an import or an export. Exports run as jobs whose outcome waitForEndOfExport turns into a
 * SyncJobResult status. All state is the injected services plus one configuration service built at
 * construction time from the factory and the repository.
 */
package com.cydevia.alm.server.reqif;

import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.eo.internal.InternalEnumOption;
import com.cydevia.alm.shared.api.model.eo.internal.SharedEnumOptionItem;
import com.cydevia.alm.shared.api.model.space.Space;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.model.space.SpaceSelector;
import com.cydevia.alm.shared.api.model.space.internal.InternalSpace;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.reqif.AbstractMappingGroupModel;
import com.cydevia.alm.shared.reqif.CanAppendToGrid;
import com.cydevia.alm.shared.reqif.CydeviaConfigurationData;
import com.cydevia.alm.shared.reqif.ReqIfConfigurationData;
import com.cydevia.alm.shared.reqif.ReqIfDocumentRow;
import com.cydevia.alm.shared.reqif.ReqIfService;
import com.cydevia.alm.shared.reqif.ReqIfSpecificationRow;
import com.cydevia.alm.shared.reqif.ReqIfVersionData;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationData;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationsData;
import com.cydevia.alm.shared.reqif.SpecificationListData;
import com.cydevia.alm.shared.reqif.SpecificationStatistics;
import com.cydevia.alm.shared.reqif.SyncJobResult;
import com.cydevia.alm.shared.reqif.TemplateConfigurationData;
import com.cydevia.alm.shared.reqif.metadata.Metadata;
import com.cydevia.alm.shared.reqif.metadata.MetadataResult;
import com.cydevia.alm.shared.widget.item.SharedModelEntityItem;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.portal.internal.server.fileupload.FileUploadServlet;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.synchronizer.ExportResult;
import com.cydevia.synchronizer.IMetadataService;
import com.cydevia.synchronizer.ISyncJobUnit;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.model.IProxyMetadata;
import com.cydevia.synchronizer.proxy.configuration.IConfigurationService;
import com.cydevia.synchronizer.proxy.configuration.IConfigurationServiceFactory;
import com.cydevia.synchronizer.proxy.configuration.ReqIfConfiguration;
import com.cydevia.synchronizer.proxy.configuration.SpecificationConfiguration;
import com.cydevia.synchronizer.proxy.configuration.SpecificationTemplate;
import com.cydevia.synchronizer.proxy.reqif.IReqIfExchangeService;
import com.cydevia.synchronizer.proxy.reqif.IReqIfRepository;
import com.cydevia.synchronizer.proxy.reqif.ReqIfVersion;
import com.cydevia.synchronizer.proxy.reqif.model.ReqIfDocument;
import com.cydevia.synchronizer.proxy.reqif.model.ReqIfFile;
import com.cydevia.synchronizer.proxy.reqif.model.ReqIfSpecification;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("PMD.ExcessiveImports")
public class ReqIfServiceImpl extends RPCServlet implements ReqIfService {

    private static final long serialVersionUID = 1L;

    @Inject
    @NotNull
    private IReqIfExchangeService reqIfExchangeService;

    /**
     * Not injected: it is built in each constructor from the factory and the repository, so it
     * must be assigned after those two are available.
     */
    @NotNull
    private final IConfigurationService configurationService;

    @Inject
    @NotNull
    private IConfigurationServiceFactory configurationServiceFactory;

    @Inject
    @NotNull
    private IReqIfRepository reqIfRepository;

    @Inject
    @NotNull
    private ITrackerService trackerService;

    @Inject
    @NotNull
    private ITransactionService transactionService;

    @Inject
    @NotNull
    private IMetadataService metadataService;

    @Inject
    @NotNull
    private SpecificationConfigurationConverter specificationConfigurationConverter;

    /**
     * Members must be injected first, because the next line reads the injected factory and
     * repository to build configurationService.
     */
    public ReqIfServiceImpl() {
        GuicePlatform.getGlobalInjector().injectMembers(this);
        this.configurationService = configurationServiceFactory.create(this.reqIfRepository);
    }

    /**
     * Only metadataService and the converter are stored here, and the factory and repository are
     * used only to build configurationService. The exchange service, repository, tracker and
     * transaction fields stay unset, so methods that use them rely on the default constructor.
     */
    @Deprecated
    public ReqIfServiceImpl(@NotNull IMetadataService metadataService,
            @NotNull SpecificationConfigurationConverter specificationConfigurationConverter,
            @NotNull IConfigurationServiceFactory configurationServiceFactory,
            @NotNull IReqIfRepository reqIfRepository) {
        this.metadataService = metadataService;
        this.specificationConfigurationConverter = specificationConfigurationConverter;
        this.configurationService = configurationServiceFactory.create(reqIfRepository);
    }

    @Override
    @NotNull
    public SpecificationListData loadReqIfContent(@NotNull String projectId, @NotNull String reqIfFile) {
        // Spaces and document types are collected once and shared by every specification row, so
        // each row offers the same choices for the target space and document type.
        ReadOnlyTransactionImpl transaction = new ReadOnlyTransactionImpl();

        Collection<SharedModelEntityItem<SpaceReference>> spaces = new ArrayList<>();
        for (Space space : transaction.spaces().getSpaces().project(projectId).path(null)) {
            spaces.add(((InternalSpace) space).asSharedItem());
        }

        Collection<SharedEnumOptionItem> documentTypes = new ArrayList<>();
        for (EnumOption documentType : transaction.documents().types().forProject(projectId).options()) {
            documentTypes.add(((InternalEnumOption) documentType).asSharedItem());
        }

        // Rows are flattened: each ReqIF document adds one header row followed by one row per
        // specification it contains. For example, a file with 2 documents of 3 specifications each
        // yields 8 rows.
        Collection<CanAppendToGrid> specificationRows = new ArrayList<>();
        ReqIfFile reqif = this.reqIfExchangeService.loadReqIfFile(projectId, reqIfFile);
        for (ReqIfDocument reqIfDocument : ObjectUtils.notNull(reqif).getDocuments()) {
            specificationRows.add(new ReqIfDocumentRow(reqIfDocument.getName(), reqIfDocument.getVersion().getLabel(), reqIfDocument.isSupported()));
            for (ReqIfSpecification reqIfSpecification : reqIfDocument.getSpecifications()) {
                // Counts of all items, items to create and items to update come straight from the
                // parsed specification, for display only.
                SpecificationStatistics specificationStatistics = new SpecificationStatistics(reqIfSpecification.getItemsCount(),
                        reqIfSpecification.getItemsToCreateCount(), reqIfSpecification.getItemsToUpdateCount());
                ReqIfSpecificationRow specificationRow = new ReqIfSpecificationRow(reqIfSpecification.getId(),
                        reqIfSpecification.getName(),
                        reqIfFile,
                        reqIfDocument.getName(),
                        new ImmutableStrictList<>(spaces),
                        new ImmutableStrictList<>(documentTypes),
                        specificationStatistics);
                specificationRows.add(specificationRow);
            }
        }

        return new SpecificationListData(new ImmutableStrictList<>(specificationRows), projectId);
    }

    @Nullable
    private SpecificationConfigurationData loadConfiguration(@NotNull String projectId, @NotNull String specificationId) {
        SpecificationConfiguration configuration = this.configurationService.loadConfiguration(projectId, specificationId);
        SpecificationConfigurationData result = null;
        if (configuration != null) {
            result = this.specificationConfigurationConverter.convert(configuration);
        }
        return result;
    }

    @Override
    @NotNull
    public StrictList<SpecificationConfigurationData> loadConfigurations(@NotNull String projectId, @NotNull ImmutableStrictList<String> specificationIds) {
        // Ids with no stored configuration are skipped, so the result can be shorter than the
        // input; the input order is otherwise kept.
        StrictList<SpecificationConfigurationData> configurations = new StrictListImpl<>();
        for (String id : specificationIds) {
            SpecificationConfigurationData configuration = loadConfiguration(projectId, id);
            if (configuration != null) {
                configurations.add(configuration);
            }
        }
        return configurations;
    }

    @Override
    @NotNull
    public StrictList<String> createOrUpdateConfigurations(@NotNull String projectId,
            @NotNull SpecificationConfigurationsData data,
            boolean force) {
        // Missing target documents are created during this check, before deciding whether to save,
        // so they exist even when saving is skipped below.
        StrictList<String> newToExisting = checkDocuments(projectId, data);

        // Configurations are saved only when no new configuration points at an already existing
        // document, or when the caller forces it. For example, with one new configuration
        // targeting existing "Spec A" and another targeting a missing document, the missing
        // document is created, nothing is saved without force, and ["Spec A"] is returned so the
        // caller can ask to confirm.
        if (newToExisting.isEmpty() || force) {
            createOrUpdateConfigurations(projectId, this.specificationConfigurationConverter.convert(data));
        }

        return newToExisting;
    }

    /**
     * Each configuration is stored under the specification id of its ReqIF part, so saving a
     * second one with the same id replaces the first.
     */
    private void createOrUpdateConfigurations(String projectId, Collection<SpecificationConfiguration> configurations) {
        for (SpecificationConfiguration specificationConfiguration : configurations) {
            this.configurationService.saveConfiguration(
                    projectId,
                    ObjectUtils.notNull(specificationConfiguration.getReqIfConfiguration().getSpecificationId()),
                    specificationConfiguration);
        }
    }

    /**
     * Only configurations marked new are reported when their document exists; existing documents
     * behind configurations that are not new pass silently.
     */
    private StrictList<String> checkDocuments(@NotNull String projectId, @NotNull SpecificationConfigurationsData data) {
        StrictList<String> newToExisting = new StrictListImpl<>();
        ReadOnlyTransactionImpl transaction = new ReadOnlyTransactionImpl();
        for (SpecificationConfigurationData configurationData : data.getConfigurations()) {
            CydeviaConfigurationData cydeviaConfiguration = configurationData.getCydeviaConfiguration();
            SpaceSelector<InternalSpace> space = transaction.spaces().getBy();
            // The check is made against the space and document named in the Cydevia part of each
            // configuration.
            if (space.project(projectId).space(cydeviaConfiguration.getSpace()).pageOrDocumentExists(cydeviaConfiguration.getDocument())) {
                if (configurationData.isNew()) {
                    newToExisting.add(cydeviaConfiguration.getDocument());
                }
            } else {
                createDocument(projectId, cydeviaConfiguration);
            }
        }
        return newToExisting;
    }

    /**
     * Creates the document in its own transaction: the failed flag stays true unless every step
     * completes, so endTx(true) is called whenever any step throws.
     */
    private void createDocument(@NotNull String projectId, @NotNull CydeviaConfigurationData cydeviaConfiguration) {
        this.transactionService.beginTx();
        boolean failed = true;
        try {
            ITrackerProject trackerProject = this.trackerService.getTrackerProject(projectId);
            // The new module is created in the configured space location with the configured
            // document name, and the link role option "parent" is passed to createModule.
            IModule document = this.trackerService.getModuleManager().createModule(
                    trackerProject,
                    Location.getLocation(cydeviaConfiguration.getSpace()),
                    cydeviaConfiguration.getDocument(),
                    null,
                    trackerProject.getWorkItemLinkRoleEnum().wrapOption("parent"),
                    false);

            // The document type id chosen in the dialog is written to the "type" enumeration, and
            // the home page gets empty HTML content before the first save.
            document.setEnumerationValue("type", cydeviaConfiguration.getDocumentTypeId());
            document.setHomePageContent(Text.html(""));
            document.save();

            // A heading work item of the document's heading type is added and titled with the
            // document name, then the document is saved again after the heading is saved.
            IWorkItem title = document.createWorkItem(document.getHeadingWorkItemType().getId());
            title.setTitle(cydeviaConfiguration.getDocument());
            title.save();

            document.save();

            failed = false;
        } finally {
            try {
                // Any exception from ending the transaction is rethrown as a
                // UserFriendlyRuntimeException.
                this.transactionService.endTx(failed);
            } catch (Exception e) {
                throw new UserFriendlyRuntimeException(e);
            }
        }
    }

    @Override
    public void persistReqIFFile(@NotNull String fileName, @NotNull String serverPath, @NotNull String projectId) {
        // serverPath is resolved relative to the JVM temporary directory, where uploaded files are
        // looked up.
        File tempDir = new File(System.getProperty("java.io.tmpdir"));
        File tempFile = new File(tempDir, serverPath);
        try {
            // Canonical paths are compared so that a serverPath such as "../x" that resolves
            // outside the temporary directory is reported as a missing upload rather than read.
            if (!isInsideDirectory(tempDir, tempFile)) {
                throw new FileNotFoundException(serverPath);
            }
            FileInputStream content = new FileInputStream(tempFile);
            try {
                // The repository stores the stream content under fileName for the given project;
                // synchronizer failures reach the user as their message only.
                this.reqIfRepository.updateFileContent(content, projectId, fileName);
            } catch (SynchronizationException e) {
                throw new UserFriendlyRuntimeException(e.getMessage());
            } finally {
                IOUtils.closeQuietly(content);
            }
        } catch (FileNotFoundException e) {
            // A missing or rejected upload is reported with the localized
            // "dialog.reqif.uploadFileMissing" text instead of the file path.
            throw new UserFriendlyRuntimeException(Localization.getString("dialog.reqif.uploadFileMissing"));
        } finally {
            // FileUploadServlet.remove is called with serverPath on every exit path, whether
            // persisting succeeded or failed.
            FileUploadServlet.remove(serverPath);
        }
    }

    /**
     * Path.startsWith compares whole name elements, so a sibling such as "/tmp2/a" is not counted
     * as inside "/tmp". Any IOException while canonicalizing is treated as outside.
     */
    private static boolean isInsideDirectory(@NotNull File directory, @NotNull File file) {
        try {
            return file.getCanonicalFile().toPath().startsWith(directory.getCanonicalFile().toPath());
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    @NotNull
    public MetadataResult loadMetadata(@NotNull String projectId, @NotNull SpecificationConfigurationData configuration) {
        SpecificationConfiguration specificationConfiguration = this.specificationConfigurationConverter.convert(configuration);
        // The Cydevia metadata is loaded from the converted configuration before its ReqIF part is
        // changed below.
        IProxyMetadata cydeviaProxyMetadata = this.metadataService.loadMetadata(projectId, specificationConfiguration.getCydeviaConfiguration());

        ReqIfConfiguration reqIfConfiguration = specificationConfiguration.getReqIfConfiguration();
        // Virtual headings are disabled whenever the configuration is for export, and enabled for
        // import.
        reqIfConfiguration.setDisableVirtualHeadings(!configuration.isForImport());
        IProxyMetadata reqIfMetadata;
        // For export, ReqIF metadata is restricted to the ReqIF types used by the mapping groups;
        // for import, all metadata of the ReqIF side is loaded.
        if (!configuration.isForImport()) {
            reqIfMetadata = this.metadataService.loadMetadata(projectId, reqIfConfiguration, getRequiredTypes(configuration));
        } else {
            reqIfMetadata = this.metadataService.loadMetadata(projectId, reqIfConfiguration);
        }

        Metadata cydeviaMetadata = SpecificationConfigurationConverter.adapt(cydeviaProxyMetadata);
        return new MetadataResult(cydeviaMetadata, SpecificationConfigurationConverter.adapt(reqIfMetadata));
    }

    /**
     * Collects distinct, non-null ReqIF type ids from the mapping groups. For example, groups with
     * ids "T1", "T1" and null give the set {"T1"}.
     */
    private Collection<String> getRequiredTypes(@NotNull SpecificationConfigurationData configuration) {
        Set<String> types = new HashSet<>();

        for (AbstractMappingGroupModel model : configuration.getMappingGroups()) {
            String reqIfTypeId = model.getReqIfTypeId();
            if (reqIfTypeId != null) {
                types.add(reqIfTypeId);
            }
        }

        return types;
    }

    @Override
    public void startImport(@NotNull String projectId, @NotNull SpecificationConfigurationsData configuration) {
        // The same converted objects are saved first and then handed to the import, so the stored
        // configuration matches what the import runs with.
        Collection<SpecificationConfiguration> configurations = this.specificationConfigurationConverter.convert(configuration);
        createOrUpdateConfigurations(projectId, configurations);
        this.reqIfExchangeService.startImport(configurations, projectId);
    }

    @Override
    public void saveTemplate(@Nullable String projectId, @NotNull TemplateConfigurationData template) {
        SpecificationTemplate converted = this.specificationConfigurationConverter.convertTemplate(template);
        this.configurationService.saveConfigurationAsTemplate(projectId, converted.getTemplateName(), converted);
    }

    @Override
    @NotNull
    public Metadata loadCydeviaMetadata(@NotNull String projectId, @NotNull CydeviaConfigurationData configuration, boolean isNew) {
        // isNew is passed to the converter together with the Cydevia part, and the metadata loaded
        // for it is adapted into the shared Metadata form.
        IProxyMetadata metadata = this.metadataService.loadMetadata(projectId, this.specificationConfigurationConverter.convert(configuration, isNew));
        return SpecificationConfigurationConverter.adapt(metadata);
    }

    @Override
    @NotNull
    public StrictList<ReqIfConfigurationData> findAvailableConfigurations(@NotNull String projectId, @NotNull String space, @NotNull String document, boolean isMappedToDocument) {
        StrictList<ReqIfConfigurationData> specifications = new StrictListImpl<>();
        // Only the ReqIF part of each matching configuration is converted and returned.
        for (SpecificationConfiguration config : this.configurationService.findConfigurations(projectId, space, document, isMappedToDocument)) {
            specifications.add(this.specificationConfigurationConverter.convert(config.getReqIfConfiguration()));
        }
        return specifications;
    }

    @Override
    @NotNull
    public SpecificationConfigurationsData initialize(@NotNull String projectId, @NotNull SpecificationConfigurationsData configurationsData) {
        // Builds a new result list; entries taken from the input are added as they are, so changes
        // below can reach the caller's objects too.
        SpecificationConfigurationsData inititialized = new SpecificationConfigurationsData(new StrictListImpl<SpecificationConfigurationData>());
        for (SpecificationConfigurationData configurationData : configurationsData.getConfigurations()) {
            String specificationId = configurationData.getReqIfConfiguration().getSpecificationId();
            SpecificationConfigurationData loadConfiguration;
            // Entries without a specification id are kept as passed in; otherwise the stored
            // configuration replaces them, or a new entry built from the passed ReqIF and Cydevia
            // parts when nothing is stored.
            if (specificationId == null) {
                loadConfiguration = configurationData;
            } else {
                loadConfiguration = loadConfiguration(projectId, specificationId);
                if (loadConfiguration == null) {
                    loadConfiguration = new SpecificationConfigurationData(
                            configurationData.getCydeviaConfiguration(),
                            configurationData.getReqIfConfiguration(),
                            null);
                }
            }
            inititialized.getConfigurations().add(loadConfiguration);
            // File existence is checked with the package file of the passed entry, and the version
            // is read from the passed ReqIF part, but it is written onto the chosen entry, which
            // may be the stored configuration.
            if (this.reqIfRepository.isFileExists(projectId, configurationData.getReqIfConfiguration().getPackageFile())) {
                loadConfiguration.getReqIfConfiguration().setVersion(loadVersion(configurationData.getReqIfConfiguration(), projectId));
            }
        }
        return inititialized;
    }

    @Override
    @NotNull
    public String startExport(@NotNull String projectId, @NotNull SpecificationConfigurationsData configuration) {
        // The map links each converted configuration to its metadata, which supplies the document
        // title used when preparing the file.
        Map<SpecificationConfiguration,
                SpecificationConfigurationConverter.SpecificationMetaData> specificationConfigurations = this.specificationConfigurationConverter.convertWithMetaData(configuration);
        for (SpecificationConfiguration specificationConfiguration : specificationConfigurations.keySet()) {
            // Only configurations flagged for metadata update prepare the ReqIF file, and each of
            // them uses the version of the first configuration in the request.
            if (specificationConfiguration.isUpdateMetadata()) {
                ReqIfVersion version =
                        this.specificationConfigurationConverter.convert(configuration.getConfigurations().get(0).getReqIfConfiguration().getVersion());
                this.reqIfExchangeService.prepareReqIfFile(projectId,
                        specificationConfigurations.get(specificationConfiguration).documentTitle,
                        specificationConfiguration,
                        version);
            }
            // The configuration is saved before virtual headings are disabled, and the flag is set
            // on the object afterwards, just before the export starts.
            this.configurationService.saveConfiguration(
                    projectId,
                    ObjectUtils.notNull(specificationConfiguration.getReqIfConfiguration().getSpecificationId()),
                    specificationConfiguration);
            specificationConfiguration.getReqIfConfiguration().setDisableVirtualHeadings(true);
        }
        // Returns the string produced by the exchange service's startExport for all converted
        // configurations.
        return this.reqIfExchangeService.startExport(projectId, specificationConfigurations.keySet());
    }

    @Override
    public SyncJobResult waitForEndOfExport(@NotNull String jobId) {
        // Waits with the largest int value as the limit; a null result is reported as FAILED.
        ExportResult exportResult = this.reqIfExchangeService.waitForExport(jobId, Integer.MAX_VALUE);
        if (exportResult == null) {
            return new SyncJobResult(SyncJobResult.Status.FAILED);
        }
        // The XML schema counts as valid when validation succeeded or was not executed at all.
        boolean xmlSchemaValid = exportResult.getValidationStatus().equals(ExportResult.XMLValidationStatus.SUCCESS) ||
                exportResult.getValidationStatus().equals(ExportResult.XMLValidationStatus.NOT_EXECUTED);
        IJob job = exportResult.getJobStatus().getJob();
        // The job unit is cast to ISyncJobUnit, so export jobs are expected to run such a unit.
        ISyncJobUnit unit = (ISyncJobUnit) job.getJobUnit();
        // A finished job with OK status gives OK without a status message or OK_WITH_WARNINGS with
        // one; a finished job with any other status gives OK_WITH_ERRORS; an unfinished job gives
        // FAILED. Schema validity is attached to every result except FAILED.
        if (unit.hasFinished()) {
            if (job.getStatus().getType() == IJobStatus.JobStatusType.STATUS_TYPE_OK) {
                if (job.getStatus().getMessage() == null) {
                    return SyncJobResult.OK().setXMLSchemaValid(xmlSchemaValid);
                } else {
                    return SyncJobResult.OK_WITH_WARNINGS().setXMLSchemaValid(xmlSchemaValid);
                }
            }
            return SyncJobResult.OK_WITH_ERRORS().setXMLSchemaValid(xmlSchemaValid);
        }
        return SyncJobResult.FAILED();
    }

    @Override
    public boolean reqIfFileExists(@NotNull String projectId, @NotNull String fileName) {
        return this.reqIfRepository.isFileExists(projectId, fileName);
    }

    @Override
    @NotNull
    public StrictList<TemplateConfigurationData> loadTemplates(@NotNull String projectId, boolean canUseGlobal) {
        // Project templates come first and global ones are appended when allowed, without removing
        // duplicates by name; appending changes the collection the configuration service returned.
        Collection<SpecificationTemplate> templates = this.configurationService.loadTemplates(projectId);
        if (canUseGlobal) {
            templates.addAll(this.configurationService.loadTemplates(null));
        }
        StrictList<TemplateConfigurationData> result = new StrictListImpl<>();
        for (SpecificationTemplate template : templates) {
            result.add(this.specificationConfigurationConverter.convert(template));
        }
        return result;
    }

    /**
     * Asks the exchange service for the version of the ReqIF file described by the configuration
     * and throws a user-facing error when it cannot be determined, so the result is never null.
     */
    @NotNull
    private ReqIfVersionData loadVersion(@NotNull ReqIfConfigurationData configuration,
                                         @NotNull String project) {
        ReqIfVersion version = this.reqIfExchangeService.loadVersion(
                this.specificationConfigurationConverter.convert(configuration, project));
        if (version == null) {
            throw new UserFriendlyRuntimeException("Failed to determine version of target ReqIF file.");
        }
        return this.specificationConfigurationConverter.convert(version);
    }
}
