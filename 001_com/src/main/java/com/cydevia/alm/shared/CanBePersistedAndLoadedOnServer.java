package com.cydevia.alm.shared;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;

import org.jetbrains.annotations.NotNull;

/**
 * The object can be persisted on server and load data again afterwards.
 *
 */
public interface CanBePersistedAndLoadedOnServer extends CanBePersistedOnServer {

    /**
     * Called after persist, within a read-only transaction, so the object can reload its data on
     * the server.
     */
    @GwtIncompatible
    void loadAfterPersist(@NotNull InternalReadOnlyTransaction transaction);
}
