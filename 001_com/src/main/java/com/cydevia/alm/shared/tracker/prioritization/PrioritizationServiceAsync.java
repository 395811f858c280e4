/*
 * Asynchronous GWT RPC counterpart of PrioritizationService: each method takes the same arguments
 * plus an AsyncCallback as its last parameter. Calls return at once, and the result or a failure
 * is delivered to that callback later.
 */
package com.cydevia.alm.shared.tracker.prioritization;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.shared.tracker.sidebar.prioritization.impl.PrioritizationData;
import com.cydevia.alm.shared.tracker.sidebar.prioritization.impl.PrioritizationInitialData;
import com.cydevia.alm.shared.tracker.sidebar.prioritization.impl.SavePrioritizationDataResponse;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PrioritizationServiceAsync {

	void getPrioritizationData(@Nullable Set<String> ids, @NotNull String path, @Nullable String currentlyOpenedWorkItemId,
			AsyncCallback<PrioritizationInitialData> callback);
	
	/**
	 * The callback receives the SavePrioritizationDataResponse produced by the synchronous
	 * savePrioritization.
	 */
	void savePrioritization(@NotNull Map<String, PrioritizationData> workItemPrioritize, @NotNull String path,
			boolean forceSaving, @Nullable String currentlyOpenedWorkItemId, AsyncCallback<SavePrioritizationDataResponse> callback);
}
