/*
 * Tracks a widget's pending RPC callbacks and explicit progress requests, and calls the abstract
 * update only when progress flips between shown and hidden. Callbacks register when created and
 * unregister when they finish or are cancelled. showProgress and hideProgress add a counted reason
 * to show progress with no callback behind it.
 */
package com.cydevia.alm.ui.client.rpc;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class RPCAwareWidgetDelegate implements IRPCAwareWidget {

	/**
	 * List of registered callbacks.
	 */
	private List<RPCCallbackBase> callbacks = new ArrayList<RPCCallbackBase>();
	/**
	 * Counts showProgress calls not yet matched by hideProgress and never drops below zero.
	 */
	private int explicitRequestsCount;
	private boolean progressShown;

	public void cancelAllRegisteredCallbacks() {
		// The list is copied and cleared before cancelling because cancel calls
		// unRegisterCallback, which would otherwise change the list during the loop.
		final List<RPCCallbackBase> tmp = new ArrayList<RPCCallbackBase>(callbacks);
		callbacks.clear();
		cancelCallbacks(tmp);
		registeredCountChanged();
	}

	private void cancelCallbacks(List<RPCCallbackBase> tmp) {
		for (RPCCallbackBase callback : tmp) {
			callback.cancel();
		}
	}

	public void registerCallback(@NotNull RPCCallbackBase callback, boolean cancelPrevious) {
		if (cancelPrevious) {
			List<RPCCallbackBase> tmp = new ArrayList<RPCCallbackBase>(callbacks);
			callbacks.clear();
			// The new callback is added before the old ones are cancelled, so the count never
			// reaches zero and progress does not flicker off.
			callbacks.add(callback);
			cancelCallbacks(tmp);
		} else {
			callbacks.add(callback);
		}

		registeredCountChanged();
	}

	public void unRegisterCallback(@NotNull RPCCallbackBase callback) {
		callbacks.remove(callback);
		registeredCountChanged();
	}

	private void registeredCountChanged() {
		// Example: one callback and zero explicit requests means progress is shown; update runs
		// only when this differs from the stored state.
		boolean shouldShow = callbacks.size() > 0 || explicitRequestsCount > 0;

		if (shouldShow != progressShown) {
			progressShown = shouldShow;
			update();
		}
	}

	protected abstract void update();

	public boolean isProgressShown() {
		return progressShown;
	}

	public void showProgress() {
		explicitRequestsCount++;
		registeredCountChanged();
	}

	public void hideProgress() {
		if (explicitRequestsCount > 0) {
			explicitRequestsCount--;
		}

		registeredCountChanged();
	}
}
