/*
 * GWT RPC interface for the ReqIF feature, served at the relative path ReqIfService. It reads
 * ReqIF content and configurations, loads metadata for both sides, saves configurations and
 * templates, checks for existing files, and starts imports and exports. Most calls are scoped by a
 * project id; saveTemplate takes a nullable space id instead, and waitForEndOfExport takes only a
 * job id.
 */
package com.cydevia.alm.shared.reqif;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.reqif.metadata.Metadata;
import com.cydevia.alm.shared.reqif.metadata.MetadataResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@RemoteServiceRelativePath("ReqIfService")
public interface ReqIfService extends RemoteService {
    
    @NotNull
    SpecificationListData loadReqIfContent(@NotNull String projectId, @NotNull String reqIfFile);
    
    @NotNull
    StrictList<SpecificationConfigurationData> loadConfigurations(@NotNull String projectId, @NotNull ImmutableStrictList<String> specificationIds);
    
    @NotNull
    StrictList<String> createOrUpdateConfigurations(@NotNull String projectId, @NotNull SpecificationConfigurationsData data, boolean saveMapping);
    
    void persistReqIFFile(@NotNull String projectId, @NotNull String packageFile, @NotNull String reqIfFile);
    
    @NotNull
    MetadataResult loadMetadata(@NotNull String projectId, @NotNull SpecificationConfigurationData data);
    
    @NotNull
    Metadata loadCydeviaMetadata(@NotNull String projectId, @NotNull CydeviaConfigurationData data, boolean attributeList);
    
    void startImport(@NotNull String projectId, @NotNull SpecificationConfigurationsData data);
    
    String startExport(@NotNull String projectId, @NotNull SpecificationConfigurationsData exportData);
    
    @NotNull
    StrictList<ReqIfConfigurationData> findAvailableConfigurations(@NotNull String projectId, @NotNull String reqIfFolder, @NotNull String reqIfFile,
                                                                   boolean isImport);
    
    @NotNull
    SpecificationConfigurationsData initialize(@NotNull String projectId, @NotNull SpecificationConfigurationsData reqIfConfig);
    
    SyncJobResult waitForEndOfExport(@NotNull String jobId);
    
    /**
     * ReqIfConfigurationData's view calls this with the current project id and the package file
     * name, and treats true as meaning the file already exists.
     */
    boolean reqIfFileExists(@NotNull String projectId, @NotNull String packageFile);
    
    void saveTemplate(@Nullable String spaceId, @NotNull TemplateConfigurationData template);
    
    @NotNull
    StrictList<TemplateConfigurationData> loadTemplates(@NotNull String projectId, boolean forImport);
}
