package com.cydevia.alm.shared.tracker.prioritization;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.cydevia.alm.shared.tracker.sidebar.prioritization.impl.PrioritizationData;
import com.cydevia.alm.shared.tracker.sidebar.prioritization.impl.PrioritizationInitialData;
import com.cydevia.alm.shared.tracker.sidebar.prioritization.impl.SavePrioritizationDataResponse;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@RemoteServiceRelativePath("PrioritizationService")
public interface PrioritizationService extends RemoteService {

	/**
	 * Gets prioritization data for given workItems.
	 * @param ids						  workItems ids, which should be sorted to determine priorities around specific work item, null for whole range of workItems is expected
	 * @param path					  path of document 
	 * @param currentlyOpenedWorkItemId id of workItem which is currently opened in workItem editor, the workItems around this workItem or its lastparent is calculated 
	 * @return                        PrioritizationData objects for valid workItems
	 */ 
	@NotNull
	PrioritizationInitialData getPrioritizationData(@Nullable Set<String> ids, @NotNull String path, @Nullable String currentlyOpenedWorkItemId);
	
	/**
	 * forceSaving and currentlyOpenedWorkItemId are passed through to the server; the returned
	 * response must never be null.
	 */
	@NotNull
	SavePrioritizationDataResponse savePrioritization(@NotNull Map<String, PrioritizationData> workItemPrioritize, @NotNull String path, boolean forceSaving, @Nullable String currentlyOpenedWorkItemId);
}
