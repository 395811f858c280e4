/*
 * Keeps an in-memory registry of DOORS connections opened through the DOORS service, keyed by
 * connection id, and hands out serializable references to them. createConnection must run first:
 * it opens a connection, registers it, and returns a reference with its id and script, which
 * connection(id) can later resolve. The registry belongs to this singleton, so all callers share
 * it, and nothing here removes entries. Loading metadata is a separate path that builds a proxy
 * configuration and adapts the metadata service's result.
 */
package com.cydevia.alm.shared.api.model.doors.internal;

import com.google.gwt.core.shared.GwtIncompatible;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.cydevia.alm.server.reqif.SpecificationConfigurationConverter;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.reqif.metadata.Metadata;
import com.cydevia.synchronizer.IMetadataService;
import com.cydevia.synchronizer.proxy.doors.IDoorsConnection;
import com.cydevia.synchronizer.proxy.doors.IDoorsService;
import com.cydevia.synchronizer.proxy.cydevia.CydeviaProxyConfiguration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Singleton
public class DoorsConnectorImpl implements DoorsConnector {

    // TODO implement session timeout by destroying connections that were last used more than X minutes ago
    @NotNull
    private final StrictMap<String, IDoorsConnection> activeConnections = new StrictMapImpl<>();

    @NotNull
    private final IDoorsService doorsService;
    @NotNull
    private final IMetadataService metadataService;

    @NotNull
    private SpecificationConfigurationConverter specificationConfigurationConverter;

    @Inject
    public DoorsConnectorImpl(@NotNull IDoorsService doorsService,
                              @NotNull IMetadataService metadataService,
                              @NotNull SpecificationConfigurationConverter specificationConfigurationConverter) {
        this.doorsService = doorsService;
        this.metadataService = metadataService;
        this.specificationConfigurationConverter = specificationConfigurationConverter;
    }

    @NotNull
    @Override
    public DoorsConnectionReference createConnection() {
        IDoorsConnection connection = doorsService.createConnection();
        // Registering before the reference is returned is what lets a later connection(id) call,
        // and so the reference's get, find this connection.
        activeConnections.put(connection.getId(), connection);
        return new DoorsConnectionReferenceImpl(connection.getId(), connection.getConnectionScript());
    }

    @GwtIncompatible
    @Nullable
    @Override
    public IDoorsConnection connection(@NotNull String id) {
        return activeConnections.get(id);
    }

    @NotNull
    @Override
    public Metadata loadCydeviaMetadata(@NotNull String projectId) {
        // The proxy configuration loads as the current user and ignores structure links. The
        // result is adapted by the static SpecificationConfigurationConverter.adapt, not by the
        // injected converter instance.
        CydeviaProxyConfiguration cydeviaConfiguration = new CydeviaProxyConfiguration();
        cydeviaConfiguration.setUseCurrentUser(true);
        cydeviaConfiguration.setIgnoreStructureLinks(true);
        return SpecificationConfigurationConverter.adapt(metadataService.loadMetadata(projectId, cydeviaConfiguration));
    }

    @NotNull
    @Override
    public SpecificationConfigurationConverter getSpecificationConfigurationConverter() {
        return specificationConfigurationConverter;
    }
}
