/*
 * Stores only the connection id and script as strings, so the reference can travel over GWT RPC
 * and Java serialization. Resolving it asks the transaction's DOORS side for the live connection
 * with that id.
 */
package com.cydevia.alm.shared.api.model.doors.internal;

import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.synchronizer.proxy.doors.IDoorsConnection;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class DoorsConnectionReferenceImpl implements DoorsConnectionReference, IsSerializable, Serializable {

    private static final long serialVersionUID = 1;

    private String id;
    private String script;

    @SuppressWarnings("unused")
    private DoorsConnectionReferenceImpl() {
        //GWT
    }

    public DoorsConnectionReferenceImpl(@NotNull String id, @NotNull String script) {
        this.id = id;
        this.script = script;
    }

    @NotNull
    @Override
    public String script() {
        return script;
    }

    @NotNull
    @Override
    @GwtIncompatible
    public IDoorsConnection get(@NotNull InternalReadOnlyTransaction transaction) {
        // The lookup yields null for an id it does not know. That case becomes a RuntimeException
        // naming the id, so get never hands back null.
        IDoorsConnection connection = transaction.doors().connection(id);
        if (connection == null) {
            throw new RuntimeException(String.format("Invalid connection reference, connection with ID %s does not exist.", id));
        }
        return connection;
    }

    @NotNull
    @Override
    public String id() {
        return id;
    }
}
