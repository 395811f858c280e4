/*
 * Keeps the RPCCallback constructor under a deprecated name, passing the parent callback, widget
 * and cancel flag straight to it.
 */
package com.cydevia.alm.ui.client.rpc;

import org.jetbrains.annotations.Nullable;

@Deprecated
public abstract class RPCWidgetCallback<T> extends RPCCallback<T> {

    public RPCWidgetCallback(@Nullable RPCCallback parentCallback, @Nullable IRPCAwareWidget widget, boolean cancelAllUnfinished) {
        super(parentCallback, widget, cancelAllUnfinished);
    }

}
