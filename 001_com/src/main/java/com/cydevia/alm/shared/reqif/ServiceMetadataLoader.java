/*
 * Adapts ReqIfServiceAsync to the MetadataLoader interface by binding the project id,
 * specification configuration and import flag at construction. Callers then pass only a callback,
 * and each call is forwarded to the matching service method with the stored values.
 */
package com.cydevia.alm.shared.reqif;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.shared.reqif.metadata.Metadata;
import com.cydevia.alm.shared.reqif.metadata.MetadataResult;

import org.jetbrains.annotations.NotNull;

public final class ServiceMetadataLoader implements MetadataLoader {

    @NotNull
    private final ReqIfServiceAsync service;

    @NotNull
    private final SpecificationConfigurationData specificationConfigurationData;

    @NotNull
    private final String projectId;

    /**
     * Passed as includeSpaces when Cydevia metadata is loaded, so import loads include space
     * data.
     */
    private boolean isForImport;


    public ServiceMetadataLoader(@NotNull ReqIfServiceAsync service, @NotNull String projectId,
            @NotNull SpecificationConfigurationData specificationConfigurationData, boolean isForImport) {
        this.service = service;
        this.projectId = projectId;
        this.specificationConfigurationData = specificationConfigurationData;
        this.isForImport = isForImport;
    }

    @Override
    public void loadCydeviaMetadata(@NotNull AsyncCallback<Metadata> callback) {
        // Sends only the Cydevia part of the configuration, with isForImport passed as the
        // includeSpaces argument.
        service.loadCydeviaMetadata(projectId, specificationConfigurationData.getCydeviaConfiguration(), isForImport, callback);
    }

    @Override
    public void loadMetadata(@NotNull AsyncCallback<MetadataResult> callback) {
        // Sends the whole specification configuration; the import flag plays no part in this call.
        service.loadMetadata(projectId, specificationConfigurationData, callback);
    }
}
