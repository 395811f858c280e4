/*
 * Carries a server-side action from the client: initialize is excluded from client code by
 * GwtIncompatible, and on the server it stops the variants server through the transaction's
 * variant management.
 */
package com.cydevia.alm.tracker.web.js.internal.variants;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;

import org.jetbrains.annotations.NotNull;

public class VariantsStopRequest implements CanBeInitializedOnServer {

    private static final long serialVersionUID = 1L;

    @Override
    @GwtIncompatible
    public void initialize(@NotNull final InternalReadOnlyTransaction transaction) {
        transaction.variantManagement().stopVariantsServer();
    }
}
