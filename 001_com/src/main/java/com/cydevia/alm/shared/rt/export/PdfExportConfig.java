/*
 * Contract for a stored PDF export configuration held as XML. It can be read, replaced or deleted,
 * checked for existence and read-only state, and initialized, persisted and loaded on the server.
 */
package com.cydevia.alm.shared.rt.export;

import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.CanBePersistedAndLoadedOnServer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PdfExportConfig extends CanBeInitializedOnServer, CanBePersistedAndLoadedOnServer {

    @NotNull
    String getXML();

    /**
     * Accepts null as well as a string.
     */
    void setXML(@Nullable String xml);

    void delete();

    boolean exist();

    boolean isReadOnly();

}
