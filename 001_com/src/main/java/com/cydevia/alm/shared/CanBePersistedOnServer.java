/*
 * Marks serializable objects, for GWT RPC and Java, that write themselves through a write
 * transaction on the server; GwtIncompatible keeps persist out of client-compiled code.
 */
package com.cydevia.alm.shared;

import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * The object can be persisted on server.
 *
 *
 * @see CanBePersistedAndLoadedOnServer
 */
public interface CanBePersistedOnServer extends IsSerializable, Serializable {

    @GwtIncompatible
    void persist(@NotNull InternalWriteTransaction internalWriteTransaction);

}
