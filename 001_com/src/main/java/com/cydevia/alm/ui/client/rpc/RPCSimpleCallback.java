/*
 * Wraps GWT's AsyncCallback so subclasses only write handleSuccess; failures go to the parent
 * callback when one was given, and otherwise to handleFailure, which passes them to the
 * JSErrorDialog instance.
 */
package com.cydevia.alm.ui.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.portal.js.internal.JSErrorDialog;

import org.jetbrains.annotations.Nullable;

public abstract class RPCSimpleCallback<T> implements AsyncCallback<T> {

    private AsyncCallback<?> parent;

    public RPCSimpleCallback(final @Nullable AsyncCallback<?> parent) {
        this.parent = parent;
    }

    @Override
    public void onSuccess(T result) {
        try {
            handleSuccess(result);
        } catch (Exception e) {
            // An Exception thrown while handling the result takes the same failure path as a
            // server error, so it reaches the parent or the dialog; an Error is not caught and
            // still propagates.
            onFailure(e);
        }
    }

    @Override
    public void onFailure(Throwable caught) {
        if (parent != null) {
            parent.onFailure(caught);
        } else {
            handleFailure(caught);
        }
    }

    protected abstract void handleSuccess(T result);

    protected void handleFailure(Throwable caught) {
        JSErrorDialog.getInstance().handleError(caught, false);
    }

}
