package com.cydevia.alm.ui.client.rpc;

import com.cydevia.reina.web.js.util.AsynchUpdateRegistry;

/**
 * Callback, ktery se pri vytvoreni zaregistruje v {@link AsynchUpdateRegistry} a po dokonceni volani se odregistruje.
 */
@Deprecated
public abstract class RPCRegisteredCallback<T> extends RPCCallback<T> {

	private AsynchUpdateRegistry.Handle handle;

	public RPCRegisteredCallback() {
		this(null);
	}

	public RPCRegisteredCallback(RPCCallback<T> parent) {
		super(parent);
		// Registered at construction, so the update is counted as running from the moment the
		// callback is created, not when the request is sent.
		handle = AsynchUpdateRegistry.getInstance().registerUpdate();
	}

	@Override
	protected void callFinished() {
		// Called on both success and failure, so the registry entry is always released.
		AsynchUpdateRegistry.getInstance().updateFinished(handle);
		super.callFinished();
	}
}
