/*
 * Contract for a typed RPC result handler: it receives a result or an error, supplies a timeout,
 * learns of cancellation and says how requests tied to its widget are dropped.
 */
package com.cydevia.reina.web.shared.rpc;

public interface IJSRPCCallback<T> {

	public abstract void callback(T data);
	public abstract boolean handleError(Throwable error);
	public abstract int getTimeOut();
	public abstract boolean timeOutExpired();
	public abstract void canceled();

    public abstract boolean dropUnfinishedRequestsFromSameWidget();
    public abstract boolean dropAllUnfinishedRequestsFromSameWidget();
    public abstract Object getAssociatedWidget();
    public abstract boolean doNotDisplayLoginOnSessionTimeout();
}
