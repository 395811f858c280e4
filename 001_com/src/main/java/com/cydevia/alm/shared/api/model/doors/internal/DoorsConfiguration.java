/*
 * Holds the DOORS connection and project chosen for a configuration, as a mutable bean that both
 * GWT RPC and Java serialization can carry. After createEmpty both references are null; each
 * getter returns whatever its setter last stored, so callers must handle null.
 */
package com.cydevia.alm.shared.api.model.doors.internal;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DoorsConfiguration implements IsSerializable, Serializable {

    private static final long serialVersionUID = 1;

    @Nullable
    private DoorsConnectionReference connection;

    @Nullable
    private DoorsProjectReference project;

    public static DoorsConfiguration createEmpty() {
        return new DoorsConfiguration();
    }

    private DoorsConfiguration() {
        // Empty constructor for GWT serializer
    }

    public void setConnection(@Nullable DoorsConnectionReference connection) {
        this.connection = connection;
    }

    /**
     * The parameter is NotNull, but the field stays Nullable because it is null until this setter
     * first runs.
     */
    public void setProject(@NotNull DoorsProjectReference project) {
        this.project = project;
    }

    @Nullable
    public DoorsConnectionReference getConnection() {
        return this.connection;
    }

    @Nullable
    public DoorsProjectReference getProject() {
        return this.project;
    }
}
