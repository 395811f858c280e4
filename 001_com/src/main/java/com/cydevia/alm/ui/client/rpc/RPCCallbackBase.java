/*
 * Shared callback core: optional registration with an IRPCAwareWidget, cancellation that climbs
 * the parent chain, and failure handling. onFailure asks handleError first, which defers to the
 * parent chain. When no handler returns true, the default error dialog is shown.
 */
package com.cydevia.alm.ui.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.portal.js.internal.JSErrorDialog;

import org.jetbrains.annotations.Nullable;

public abstract class RPCCallbackBase<T> implements AsyncCallback<T> {
	/**
	 * Set by cancel; once true, neither success nor failure is passed on.
	 */
	protected boolean canceled;

	@Nullable
	private RPCCallbackBase parent;
	@Nullable
	private final IRPCAwareWidget widget;

	public RPCCallbackBase() {
		this(null);
	}

	public RPCCallbackBase(@Nullable RPCCallbackBase parent) {
		this.parent = parent;

		widget = null;
	}

	public RPCCallbackBase(@Nullable RPCCallbackBase parent, @Nullable IRPCAwareWidget widget, boolean cancelAllUnfinished) {
		this.parent = parent;
		this.widget = widget;

		// zaregistruje callback u widgetu
		if (widget != null) {
			// Registration happens in the constructor, so the widget shows progress from creation
			// until the call finishes or is cancelled.
			widget.registerCallback(this, cancelAllUnfinished);
		}
	}

	public void cancel() {
		canceled = true;
		if (parent != null) {
			parent.cancel();
		}
		if (widget != null) {
			widget.unRegisterCallback(this);
		}
	}

	protected void callFinished() {
		if (widget != null) {
			widget.unRegisterCallback(this);
		}
	}

	/**
	 * Pokud {@link #handleError(Throwable)} vrati false, zobrazi se defaultni chybovy dialog.
	 */
	public final void onFailure(Throwable caught) {
		callFinished();
		if (!canceled) {
			boolean result = handleError(caught);
			if (!result) {
				JSErrorDialog.getInstance().handleError(caught, false);
			}
		}
	}

	public boolean handleError(Throwable caught) {
		callFinished();
		if (parent != null) {
			RPCCallbackBase<T> instance = parent;
			instance.callFinished();
			// The parent's handleError recurses up the chain, and the first true stops the default
			// dialog. An override returning true suppresses it as well.
			if (instance.handleError(caught)) {
				return true;
			}
		}
		return false;
	}

}
