/*
 * Builds the table data for a wiki macro that lists workflow configuration files per type for one
 * prototype, and removes such configurations. When reading, it gets the matching files through
 * EnumConfigurationProvider. It then emits row 0 for the generic workflow.xml, one row for each
 * option of the prototype's "type" enumeration, and rows for leftover type files. Each row is
 * built by DataRowHandler from a TypeData. Removal saves null for the workflow and status
 * configurations. It then registers a transaction synchronization that afterwards refreshes the
 * index and the signature states using the configs from before and after. Platform services are
 * looked up once per handler instance.
 */
package com.cydevia.alm.ui.server.wiki.macro.configuration;

import com.cydevia.alm.administration.web.internal.server.portlets.TypeFileConfigurationPortlet;
import com.cydevia.alm.administration.web.server.security.IAdministrationPolicy;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.reindexer.IIndexRefreshService;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.model.signatures.SignatureStateRefresher;
import com.cydevia.alm.tracker.internal.workflow.WorkflowManager;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.workflow.IWorkflowManager;
import com.cydevia.alm.tracker.workflow.config.IWorkflowConfig;
import com.cydevia.alm.ui.server.wiki.WikiDataServiceImpl;
import com.cydevia.alm.ui.shared.wiki.WikiConfigurationMacroData;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.scheduler.IJobSchedulerService;
import com.cydevia.platform.persistence.IConfigurableEnumeration;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.shared.DefaultIconProvider;
import com.cydevia.portal.shared.workflowdesigner.WFPrototype;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.transaction.Synchronization;
import javax.validation.constraints.NotNull;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class WorkflowConfigurationHandler {
    @NotNull
    private static final Logger logger = Logger.getLogger(WikiDataServiceImpl.class);
    @NotNull
    private IRepositoryService repoService = (IRepositoryService) PlatformContext.getPlatform().lookupService(IRepositoryService.class);
    @NotNull
    private ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
    @NotNull
    private IAdministrationPolicy policy = (IAdministrationPolicy) PlatformContext.getPlatform().lookupService(IAdministrationPolicy.class);
    @NotNull
    private IIndexRefreshService indexService = (IIndexRefreshService) PlatformContext.getPlatform().lookupService(IIndexRefreshService.class);
    @NotNull
    private IRepositoryConfigService repoConfigService = (IRepositoryConfigService) PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class);
    @NotNull
    private IJobSchedulerService schedulerService = (IJobSchedulerService) PlatformContext.getPlatform().lookupService(IJobSchedulerService.class);
    @NotNull
    private ITransactionService txService = (ITransactionService) PlatformContext.getPlatform().lookupService(ITransactionService.class);

    @NotNull
    public WikiConfigurationMacroData getWorkflowConfigurationData(@NotNull IContextId contextId, @Nullable Map<String, String> params) {
        String prototype = params != null ? params.get("prototype") : null;
        // Without params or a "prototype" entry, a bare WikiConfigurationMacroData is returned and
        // no rows are built.
        return prototype != null ? this.getWorkflowConfigurationData(contextId, prototype) : new WikiConfigurationMacroData();
    }

    @NotNull
    private WikiConfigurationMacroData getWorkflowConfigurationData(@NotNull IContextId contextId, @NotNull String prototype) {
        WikiConfigurationMacroData data = new WikiConfigurationMacroData();
        WFPrototype wfProto = WFPrototype.from(prototype);
        // Insertion-ordered maps keep columns and rows in the order they are added. Row keys are
        // "0", "1", "2" and so on.
        data.columns = new LinkedHashMap<>();
        data.rows = new LinkedHashMap<>();
        data.editLinks = new LinkedHashMap<>();
        data.removeParams = new LinkedHashMap<>();
        // Only the header of the first column depends on the prototype; the scope column is always
        // second.
        if (wfProto == WFPrototype.MODULE) {
            data.columns.put("documentType", Localization.getString("definition.documentType"));
        } else if (wfProto == WFPrototype.TESTRUN) {
            data.columns.put("testRunType", Localization.getString("administration.testing.testRunType"));
        } else {
            data.columns.put("workItemType", Localization.getString("definition.workItemType"));
        }

        data.columns.put("scope", Localization.getString("definition.scope"));
        data.hasModifyPermission = this.policy.canModify(contextId);
        String confFolder = wfProto.getConfFolder();
        // Matches any name ending in "workflow.xml", including "workflow.xml" itself and names
        // such as "task-workflow.xml".
        String confMatch = ".*workflow\\.xml";
        IProject project = this.trackerService.getProjectsService().getProjectForContextId(contextId);
        Map<String, EnumConfig> enumConfigs = EnumConfigurationProvider.getEnumConfigs(project, confFolder, confMatch);
        // Must run before workflow.xml is removed from the map at row 0.
        boolean containsGenericProjectConfiguration = containsGenericProjectConfiguration(enumConfigs);
        IEnumeration enumeration = this.trackerService.getDataService().getEnumerationForKey(wfProto.getPrototype(), "type", contextId);
        // Types are processed in the order getAllOptions returns them, and each one gets a row
        // whether or not a file exists.
        LinkedList types = new LinkedList(enumeration.getAllOptions());
        String contextName = contextId.getContextName();
        DataRowHandler rowHandler = new DataRowHandler(wfProto, contextName, containsGenericProjectConfiguration);
        // Row 0 is the generic file. Removing it from the map keeps it out of the leftover pass. A
        // missing file gives a row with an empty scope.
        rowHandler.fillDataRow(enumConfigs.remove("workflow.xml"), new TypeData(), data, 0);
        int rowId = 1;

        Iterator typeIterator = types.iterator();

        while (typeIterator.hasNext()) {
            IEnumOption type = (IEnumOption) typeIterator.next();
            // A type with id "task" looks up "task-workflow.xml".
            String filename = String.format("%s-workflow.xml", new Object[]{type.getId()});
            rowHandler.fillDataRow(enumConfigs.remove(filename), new TypeData(type), data, rowId);
            ++rowId;
        }

        // remaining files belong to types that are not in the type enumeration
        Iterator remainingFiles = CollectionsUtil.sortedKeys(enumConfigs).iterator();

        while (remainingFiles.hasNext()) {
            String filename = (String) remainingFiles.next();
            // k is where the suffix starts. For "defect-workflow.xml" k is 6, so the type id is
            // "defect". Names without the suffix are skipped.
            int k = filename.lastIndexOf("-workflow.xml");
            if (k != -1) {
                EnumConfig enumConfig = enumConfigs.remove(filename);
                // In a project context only project-level leftovers are listed, while the global
                // context lists every leftover.
                if (enumConfig.isProjectLevel() || project == null) {
                    String typeId = filename.substring(0, k);
                    rowHandler.fillDataRow(enumConfig, new TypeData(typeId), data, rowId);
                    ++rowId;
                }
            }
        }

        return data;
    }

    /**
     * True only when the generic workflow.xml was read from the project folder.
     */
    private static boolean containsGenericProjectConfiguration(@NotNull Map<String, EnumConfig> enumConfigs) {
        EnumConfig enumConfig = enumConfigs.get("workflow.xml");
        return enumConfig != null && enumConfig.isProjectLevel();
    }

    /**
     * Does nothing without a prototype. A null type targets the generic workflow.xml.
     */
    public void removeConfiguration(@NotNull IContextId contextId, @Nullable LinkedHashMap<String, String> params) {
        String prototype = params != null ? params.get("prototype") : null;
        String type = params != null ? params.get("type") : null;
        if (prototype != null) {
            this.removeConfiguration(contextId, prototype, type);
        }

    }

    private void removeConfiguration(@NotNull IContextId contextId, @NotNull String prototype, @Nullable String type) {
        WFPrototype wfProto = WFPrototype.from(prototype);
        IWorkflowManager workflowManager = this.trackerService.getWorkflowManager();
        // The current config is read before the save so the post-actions can compare it with the
        // result.
        IWorkflowConfig oldConfig = workflowManager.getWorkflowConfig(prototype, type, contextId);
        // Saves null content for both the workflow and the status configuration ids of this type
        // and context, then reads the workflow config again.
        this.repoConfigService.saveConfiguration(WorkflowManager.getConfigId(prototype), type, contextId, null);
        this.repoConfigService.saveConfiguration(this.getStatusConfigId(contextId, prototype), type, contextId, null);
        IWorkflowConfig newConfig = workflowManager.getWorkflowConfig(prototype, type, contextId);
        this.registerPostActions(contextId, type, this.getConfigurationLocation(contextId, wfProto, type), oldConfig, newConfig);
    }

    @NotNull
    private ILocation getConfigurationLocation(@NotNull IContextId contextId, @NotNull WFPrototype wfProto, @Nullable String type) {
        String confFolder = wfProto.getConfFolder();
        IProject project = this.trackerService.getProjectsService().getProjectForContextId(contextId);
        String fileName = type == null ? "workflow.xml" : String.format("%s-workflow.xml", new Object[]{type});
        ILocation fileFolder = null;
        if (contextId.getContextName() != null) {
            fileFolder = project.getLocation().append(confFolder);
        } else {
            fileFolder = Location.getLocation("default", "/" + confFolder, null);
        }

        return fileFolder.append(fileName);
    }

    @NotNull
    private String getStatusConfigId(@NotNull IContextId contextId, @NotNull String prototype) {
        // The status enumeration supplies its own configuration id, which is saved alongside the
        // workflow id.
        IDataService dataService = this.trackerService.getDataService();
        IConfigurableEnumeration<IStatusOpt> statusEnum = (IConfigurableEnumeration) dataService.getEnumerationForKey(prototype, "status", contextId);
        return statusEnum.getConfigurationId();
    }

    /**
     * afterCompletion does not look at the status, so both refreshes run however the transaction
     * ends. If registration fails, the error is only logged and the save still stands without the
     * refreshes.
     */
    private void registerPostActions(@NotNull final IContextId contextId, @Nullable final String type, @NotNull final ILocation enumConfFileLocation, @Nullable final IWorkflowConfig oldConfig, @Nullable final IWorkflowConfig newConfig) {
        try {
            this.txService.getTransaction().registerSynchronization(new Synchronization() {
                public void beforeCompletion() {
                }

                public void afterCompletion(int status) {
                    // The index refresh runs first, then the signature refresh.
                    WorkflowConfigurationHandler.this.refreshIndexAfterCfgChange(contextId, enumConfFileLocation);
                    WorkflowConfigurationHandler.this.refreshSignatureStates(contextId, type, oldConfig, newConfig);
                }
            });
        } catch (Exception e) {
            logger.error("Failed to register workflow configuration change post-actions", e);
        }

    }

    /**
     * Job start failures are logged, not rethrown.
     */
    public void refreshSignatureStates(@NotNull IContextId contextId, @Nullable String type, @Nullable IWorkflowConfig oldConfig, @Nullable IWorkflowConfig newConfig) {
        SignatureStateRefresher changeHandler = new SignatureStateRefresher(this.schedulerService);

        try {
            changeHandler.startRefreshIfNeeded(contextId, type, oldConfig, newConfig);
        } catch (GenericJobException e) {
            logger.error("Failed to start signature state refresh job", e);
        }

    }

    private void refreshIndexAfterCfgChange(@NotNull IContextId contextId, @NotNull ILocation confFileLocation) {
        String fileName = confFileLocation.getLastComponent();
        // Only file names that CfgFile recognizes lead to a refresh; for any other name
        // fromFileName gives null and nothing happens.
        TypeFileConfigurationPortlet.CfgFile cfg = TypeFileConfigurationPortlet.CfgFile.fromFileName(fileName);
        if (cfg != null) {
            if (cfg.isEnumChange()) {
                this.indexService.handleEnumerationChange(cfg.getEnumId(), cfg.getTypeId(), contextId);
            } else if (cfg.isCustomFieldChange()) {
                this.indexService.handleCustomFieldChange(null, cfg.getTypeId(), contextId);
            }
        }

    }

    /**
     * Carries the settings shared by every row of one request: prototype, context name and whether
     * the project has its own generic file.
     */
    private static class DataRowHandler {
        @NotNull
        private final WFPrototype wfProto;
        @Nullable
        private final String contextName;
        private final boolean containsGenericProjectConfiguration;

        DataRowHandler(@NotNull WFPrototype wfProto, @Nullable String contextName, boolean containsGenericProjectConfiguration) {
            this.wfProto = wfProto;
            this.contextName = contextName;
            this.containsGenericProjectConfiguration = containsGenericProjectConfiguration;
        }

        /**
         * Every row gets an edit link and two cells. The scope label and the remove parameters are
         * set only when a file exists for the row.
         */
        void fillDataRow(@Nullable EnumConfig enumConfig, @NotNull WorkflowConfigurationHandler.TypeData typeData, @NotNull WikiConfigurationMacroData data, int rowId) {
            String rowName = String.valueOf(rowId);
            data.editLinks.put(rowName, this.getEditLink(typeData.id));
            String confType = "";
            if (enumConfig != null) {
                boolean projectLevel = enumConfig.isProjectLevel();
                confType = getConfTypeLabel(projectLevel);
                // In a project context that has its own workflow.xml, rows backed by a global file
                // show an empty scope.
                if (this.contextName != null && !projectLevel && this.containsGenericProjectConfiguration) {
                    confType = "";
                }

                // only configurations defined in the current scope can be removed
                if (this.contextName != null && projectLevel || this.contextName == null && !projectLevel) {
                    LinkedHashMap<String, String> removeRowParams = new LinkedHashMap<>();
                    removeRowParams.put("configurationType", "workflow");
                    removeRowParams.put("prototype", this.wfProto.getPrototype());
                    removeRowParams.put("type", typeData.id);
                    data.removeParams.put(rowName, removeRowParams);
                }
            }

            // The first cell is the type label with its icon, and the second is the scope label or
            // "".
            data.rows.put(rowName, new ArrayList<>(Arrays.asList(new WikiConfigurationMacroData.Value(typeData.label, typeData.iconUrl), new WikiConfigurationMacroData.Value(confType))));
        }

        @NotNull
        private String getEditLink(@Nullable String typeId) {
            // For type id "task" this gives the designer page followed by "?type_id=task". A null
            // id, as in row 0, gives the page alone.
            return typeId != null ? String.format("%s?type_id=%s", this.wfProto.getWFDesignerPage(), typeId) : this.wfProto.getWFDesignerPage();
        }

        @NotNull
        private static String getConfTypeLabel(boolean isProjectLevel) {
            return isProjectLevel ? Localization.getString("administration.workItems.projectConfiguration") : Localization.getString("administration.workItems.globalConfiguration");
        }
    }

    /**
     * Label data for one row. It comes from the generic row, from an enumeration option or from a
     * bare type id found only as a file name.
     */
    private static class TypeData {
        @Nullable
        final String id;
        @NotNull
        final String label;
        @Nullable
        final String iconUrl;

        TypeData() {
            this((String) null, Localization.getString("definition.allTypes"), (String) null);
        }

        TypeData(@NotNull IEnumOption type) {
            this(type.getId(), type.getName(), AbstractTransformer.getEnumIconUrl(type));
        }

        TypeData(@NotNull String id) {
            // No enumeration option exists, so the id serves as the label and the default "type"
            // icon is used.
            this(id, id, DefaultIconProvider.getDefaultIcon("type"));
        }

        TypeData(@Nullable String id, @NotNull String label, @Nullable String iconUrl) {
            this.id = id;
            this.label = label;
            this.iconUrl = iconUrl;
        }
    }
}
