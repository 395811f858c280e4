/*
 * Marks objects sent by GWT RPC or Java serialization and filled in on the server through a
 * read-only transaction; GwtIncompatible keeps initialize out of client-compiled code.
 */
package com.cydevia.alm.shared;

import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * The object can be initialized on server.
 *
 */
public interface CanBeInitializedOnServer extends IsSerializable, Serializable {

    @GwtIncompatible
    void initialize(@NotNull InternalReadOnlyTransaction transaction);

}
