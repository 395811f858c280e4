/*
 * Base for RPC callbacks that pass a successful result to the abstract callback. An optional
 * parent is marked finished together with this one and can be invoked through
 * executeParentCallback.
 */
package com.cydevia.alm.ui.client.rpc;

import org.jetbrains.annotations.Nullable;

public abstract class RPCCallback<T> extends RPCCallbackBase<T> {

	@Nullable
	private RPCCallback<T> parent;

	public RPCCallback() {
		this(null);
	}

	public RPCCallback(@Nullable RPCCallback<T> parent) {
		super(parent);
		this.parent = parent;
	}

	public RPCCallback(@Nullable RPCCallback parent, @Nullable IRPCAwareWidget widget, boolean cancelAllUnfinished) {
		super(parent, widget, cancelAllUnfinished);
		this.parent = parent;
	}

	/**
	 * The call is marked finished before the cancel check, so a cancelled call still unregisters
	 * from its widget and only the user callback is skipped.
	 */
	public final void onSuccess(T result) {
		callFinished();
		if (parent != null) {
			parent.callFinished();
		}

		// u jiz zrusene veci se callback nevola
		if (!canceled) {

			callback(result);
		}
	}

	public abstract void callback(T result);

	/**
	 * Zavola callback rodicovskeho callbacku, pokud existuje.
	 */
	protected final void executeParentCallback(T t) {
		if (parent != null) {
			parent.callback(t);
		}
	}
}
