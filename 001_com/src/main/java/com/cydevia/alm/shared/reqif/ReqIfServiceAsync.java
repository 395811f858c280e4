/*
 * Declares the asynchronous client side of the ReqIF service: each method returns void and
 * delivers its result, or a failure, through the GWT AsyncCallback passed last. The calls cover
 * the ReqIF workflow: reading a ReqIF file into specifications, loading and saving specification
 * configurations, loading metadata for both sides, running import and export, and keeping
 * templates. Most calls take the project id first, so the server side resolves everything relative
 * to one project.
 */
package com.cydevia.alm.shared.reqif;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.reqif.metadata.Metadata;
import com.cydevia.alm.shared.reqif.metadata.MetadataResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ReqIfServiceAsync {

    void loadReqIfContent(@NotNull String projectId, @NotNull String reqIfFile, @NotNull AsyncCallback<SpecificationListData> callback);

    /**
     * The generateNewId flag is forwarded unchanged; the callback receives a list of strings.
     */
    void createOrUpdateConfigurations(@NotNull String projectId, @NotNull SpecificationConfigurationsData configurations,
            boolean generateNewId, @NotNull AsyncCallback<StrictList<String>> callback);

    void loadConfigurations(@NotNull String projectId, @NotNull ImmutableStrictList<String> ids,
            @NotNull AsyncCallback<StrictList<SpecificationConfigurationData>> callback);

    void persistReqIFFile(@NotNull String projectId, @NotNull String reqIFFile, @NotNull String spacePath, @NotNull AsyncCallback<Void> callback);

    void loadMetadata(@NotNull String projectId, @NotNull SpecificationConfigurationData configuration,
            @NotNull AsyncCallback<MetadataResult> callback);

    /**
     * Both a package file and a ReqIF file are given, and onlyForImport narrows the configurations
     * returned.
     */
    void findAvailableConfigurations(@NotNull String projectId, @NotNull String packageFile, @NotNull String reqIfFile,
            boolean onlyForImport, @NotNull AsyncCallback<StrictList<ReqIfConfigurationData>> callback);

    void startImport(@NotNull String projectId, @NotNull SpecificationConfigurationsData rowsData,
            @NotNull AsyncCallback<Void> callback);

    void startExport(@NotNull String projectId, @NotNull SpecificationConfigurationsData rowsData,
            @NotNull AsyncCallback<String> callback);

    /**
     * Takes a job id instead of a project id and reports a SyncJobResult when the callback fires.
     */
    void waitForEndOfExport(@NotNull String jobId, @NotNull AsyncCallback<SyncJobResult> callback);

    void loadCydeviaMetadata(@NotNull String projectId, @NotNull CydeviaConfigurationData cydeviaConfiguration, boolean includeSpaces,
            @NotNull AsyncCallback<Metadata> callback);

    void initialize(@NotNull String projectId,
            @NotNull SpecificationConfigurationsData rowsData,
            @NotNull AsyncCallback<SpecificationConfigurationsData> callback);

    void reqIfFileExists(@NotNull String projectId, @NotNull String reqIFFile, @NotNull AsyncCallback<Boolean> callback);

    /**
     * configIdToRemove may be null, and no project id is passed here.
     */
    void saveTemplate(@Nullable String configIdToRemove,
            @NotNull TemplateConfigurationData dataToStore,
            @NotNull AsyncCallback<Void> callback);

    void loadTemplates(@NotNull String projectId, boolean availableForExport,
            @NotNull AsyncCallback<StrictList<TemplateConfigurationData>> callback);

}
