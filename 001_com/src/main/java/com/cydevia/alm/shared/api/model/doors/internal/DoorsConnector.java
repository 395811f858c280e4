package com.cydevia.alm.shared.api.model.doors.internal;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.server.reqif.SpecificationConfigurationConverter;
import com.cydevia.alm.shared.reqif.metadata.Metadata;
import com.cydevia.synchronizer.proxy.doors.IDoorsConnection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates DOORS connections, looks them up by id, and loads Cydevia metadata for mapping.
 */
public interface DoorsConnector {

    @NotNull
    DoorsConnectionReference createConnection();

    // returns null if connection does not exist on current server instance
    @GwtIncompatible
    @Nullable
    IDoorsConnection connection(@NotNull String id);

    @NotNull
    Metadata loadCydeviaMetadata(@NotNull String projectId);

    @NotNull
    @GwtIncompatible
    SpecificationConfigurationConverter getSpecificationConfigurationConverter();
}
