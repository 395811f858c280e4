/*
 * Callback for RPCs whose result wraps a main response together with post-commit failures.
 * onSuccess passes the main response to callback and then, if there are failures, shows them in a
 * failure dialog. Finishing and cancellation work as in RPCCallbackBase.
 */
package com.cydevia.alm.ui.client.rpc;

import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.postcommit.PostCommitActionResultShared;
import com.cydevia.alm.shared.postcommit.PostCommitFailureDialog;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public abstract class RPCExtendedCallback<T extends Serializable> extends RPCCallbackBase<PostCommitActionResultShared<T>> {

	@Nullable
	private RPCCallbackBase<T> parent;

	/**
	 * This constructor registers with no widget and sets no parent.
	 */
	public RPCExtendedCallback() {
	}

	public RPCExtendedCallback(@Nullable RPCCallbackBase<T> parent) {
		super(parent);
		this.parent = parent;
	}

	public RPCExtendedCallback(@Nullable RPCCallbackBase<T> parent, @Nullable IRPCAwareWidget widget, boolean cancelAllUnfinished) {
		super(parent, widget, cancelAllUnfinished);
		this.parent = parent;
	}

	public final void onSuccess(PostCommitActionResultShared<T> result) {
		callFinished();
		if (parent != null) {
			parent.callFinished();
		}

		// u jiz zrusene veci se callback nevola
		if (!canceled) {
			callback(result.getParentResponse());
			// The failure dialog appears after callback has run, and not at all for a cancelled
			// call.
			if (!result.getFailures().isEmpty()) {
				// display post commit errors
				PostCommitFailureDialog.show(ClientUiContext.getInstance(), null, result.getFailures());
			}
		}
	}

	public abstract void callback(T result);
}
