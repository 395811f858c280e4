/*
 * Contract for widgets that track pending RPC callbacks so they can cancel them and show progress.
 */
package com.cydevia.alm.ui.client.rpc;

import org.jetbrains.annotations.NotNull;

public interface IRPCAwareWidget {
	void registerCallback(@NotNull RPCCallbackBase callback, boolean cancelPrevious);
	void unRegisterCallback(@NotNull RPCCallbackBase callback);
	void cancelAllRegisteredCallbacks();
}
