/*
 * Asks the server whether electronic signatures may be used and remembers the answer in static
 * fields. check either answers from that cache or sends a fresh instance through the universal
 * service. The server-side initialize fills notAllowedReason, and the callback stores it and marks
 * the cache valid. clearCached makes the next check ask the server again.
 */
package com.cydevia.alm.shared.tracker.signatures;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.ui.client.rpc.IRPCAwareWidget;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ElectronicSignaturesAllowedCheck implements CanBeInitializedOnServer {
    /**
     * Static, so every caller shares it; two checks started before the first reply both go to the
     * server.
     */
    private static boolean cached = false;
    @Nullable private static String cachedNotAllowedReason;

    @Nullable private String notAllowedReason;

    public static void clearCached() {
        cached = false;
    }

    public static void check(@NotNull final UiContext context, @NotNull IRPCAwareWidget rpcWidget, @NotNull final RPCCallback<String> callback) {
        if (cached) {
            // A null reason means signatures are allowed. Once the cache is filled, callers get
            // the answer synchronously.
            callback.callback(cachedNotAllowedReason);
        } else {
            context.service().universalService().initialize(new ElectronicSignaturesAllowedCheck(),
                new RPCWidgetCallback<ElectronicSignaturesAllowedCheck>(null, rpcWidget, true) {
                    @Override
                    public void callback(ElectronicSignaturesAllowedCheck result) {
                        cachedNotAllowedReason = result.notAllowedReason;
                        cached = true;
                        callback.callback(cachedNotAllowedReason);
                    }
                });
        }
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        // The reason is passed through StringUtils.getNullOrNotEmptyTrimmed before it is sent
        // back.
        notAllowedReason = StringUtils.getNullOrNotEmptyTrimmed(transaction.utils().electronicSignaturesNotAllowedReason());
    }
}
