/*
 * Wraps an optional parent IJSRPCCallback and forwards callback, error, timeout and cancel calls
 * to it, falling back to fixed defaults when there is no parent. The two drop flags are held
 * locally and never read from the parent. The associated widget falls back to the parent's only
 * when none was given here. A callback built with no arguments does nothing on success, returns
 * false from handleError and uses defaultTimeout.
 */
package com.cydevia.reina.web.shared.rpc;

public class DefaultJSRPCCallback<T> implements IJSRPCCallback<T> {
    /**
     * Public and mutable, so a new value affects every instance that has no parent when getTimeOut
     * is called.
     */
    public static int defaultTimeout = 7200000;
    private IJSRPCCallback parentCallback;
    private boolean dropAllUnfinishedRequestsFromSameWidget;
    private boolean dropUnfinishedRequestsFromSameWidget;
    private Object associatedWidget;

    public DefaultJSRPCCallback() {
    }

    public DefaultJSRPCCallback(IJSRPCCallback<T> parentCallback) {
        this.parentCallback = parentCallback;
    }

    public DefaultJSRPCCallback(IJSRPCCallback<T> parentCallback, Object associatedWidget) {
        this.parentCallback = parentCallback;
        this.associatedWidget = associatedWidget;
    }

    public DefaultJSRPCCallback(IJSRPCCallback<T> parentCallback, boolean dropAllUnfinishedRequestsFromSameWidget, boolean dropUnfinishedRequestsFromSameWidget, Object associatedWidget) {
        this.parentCallback = parentCallback;
        this.dropAllUnfinishedRequestsFromSameWidget = dropAllUnfinishedRequestsFromSameWidget;
        this.dropUnfinishedRequestsFromSameWidget = dropUnfinishedRequestsFromSameWidget;
        this.associatedWidget = associatedWidget;
    }

    public void callback(T data) {
        if (this.parentCallback != null) {
            this.parentCallback.callback(data);
        }

    }

    public boolean handleError(Throwable error) {
        // Without a parent this returns false, whatever the error.
        return this.parentCallback != null && this.parentCallback.handleError(error);
    }

    public int getTimeOut() {
        return this.parentCallback != null ? this.parentCallback.getTimeOut() : defaultTimeout;
    }

    public boolean timeOutExpired() {
        return this.parentCallback != null && this.parentCallback.timeOutExpired();
    }

    public boolean dropAllUnfinishedRequestsFromSameWidget() {
        return this.dropAllUnfinishedRequestsFromSameWidget;
    }

    public boolean dropUnfinishedRequestsFromSameWidget() {
        return this.dropUnfinishedRequestsFromSameWidget;
    }

    public Object getAssociatedWidget() {
        // A widget passed to the constructor wins and only a null one is replaced by the parent's;
        // with neither, the result is null.
        return this.associatedWidget == null && this.parentCallback != null ? this.parentCallback.getAssociatedWidget() : this.associatedWidget;
    }

    public void canceled() {
        if (this.parentCallback != null) {
            this.parentCallback.canceled();
        }

    }

    /**
     * Always false, even when a parent is set, because this is not forwarded.
     */
    public boolean doNotDisplayLoginOnSessionTimeout() {
        return false;
    }
}
