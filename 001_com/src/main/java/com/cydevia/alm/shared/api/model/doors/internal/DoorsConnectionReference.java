/*
 * Serializable handle to a DOORS connection, named by an id and carrying its connection script.
 * Outside GWT client code, get resolves the handle to the live connection through a read-only
 * transaction.
 */
package com.cydevia.alm.shared.api.model.doors.internal;

import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.synchronizer.proxy.doors.IDoorsConnection;

import org.jetbrains.annotations.NotNull;

public interface DoorsConnectionReference extends IsSerializable {

    @NotNull
    String script();

    @NotNull
    @GwtIncompatible
    IDoorsConnection get(@NotNull InternalReadOnlyTransaction transaction);

    @NotNull
    String id();
}
