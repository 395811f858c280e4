/*
 * Server-side request that, when initialized, tells the rich page context handler to drop the
 * context stored under the given key. The transaction argument is not used; the key is the only
 * state the request carries.
 */
package com.cydevia.alm.shared.rpe;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.server.rp.RichPageContextHandler;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;

import org.jetbrains.annotations.NotNull;

public class DropPageContextRequest implements CanBeInitializedOnServer {
    
    private String pageContextKey;

    @SuppressWarnings("unused")
    private DropPageContextRequest(){}
    
    public DropPageContextRequest(@NotNull String pageContextKey) {
        this.pageContextKey = pageContextKey;
    }


    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        RichPageContextHandler.get().dropContext(pageContextKey);
    }

}
