/*
 * Makes the server run waitForClientConnection on a DOORS connection, then tells the client UI
 * that this has finished. The static wait method sends a WaitForConnection that holds the
 * connection reference to the universal service's initialize call. On the server, initialize
 * resolves the reference within the read-only transaction, and when the RPC returns, the callback
 * calls done with null.
 */
package com.cydevia.alm.shared.doors;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.doors.internal.DoorsConnectionReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.shared.ICallback;

import org.jetbrains.annotations.NotNull;

final class WaitForConnection implements CanBeInitializedOnServer {
    private static final long serialVersionUID = 1L;
    
    /**
     * Returns the same callback that was handed to the service. The server's result is ignored,
     * and done always receives null.
     */
    public static RPCCallback<CanBeInitializedOnServer> wait(@NotNull UiContext context, @NotNull DoorsConnectionReference connection, @NotNull ICallback<Void> done) {
        RPCCallback<CanBeInitializedOnServer> doneCallback = new RPCCallback<CanBeInitializedOnServer>() {
            @Override
            public void callback(CanBeInitializedOnServer result) {
                done.callback(null);
            }
        };
        context.service().universalService().initialize(new WaitForConnection(connection), doneCallback);
        return doneCallback;
    }
    
    private WaitForConnection() {
    }

    private DoorsConnectionReference connection;
    
    private WaitForConnection(DoorsConnectionReference connection) {
        this.connection = connection;
    }
    
    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        connection.get(transaction).waitForClientConnection();
    }

}
