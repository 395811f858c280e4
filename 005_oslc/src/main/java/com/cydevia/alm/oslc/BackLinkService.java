/*
 * Adapts the tracker's back-link calls to the OSLC service. Each call packs the remote item's
 * label, the ASCII form of its URI and the role into a new BackLinkData. It then forwards that
 * data together with the local work item's OSLC URI, built from the project and work item ids. The
 * injected IOslcService is the only state.
 */
package com.cydevia.alm.oslc;

import com.google.inject.Inject;
import com.cydevia.alm.oslc.internal.BackLinkData;
import com.cydevia.alm.oslc.internal.IOslcService;
import com.cydevia.alm.tracker.internal.oslc.IBackLinkService;

import java.net.URI;

import org.jetbrains.annotations.NotNull;

public class BackLinkService implements IBackLinkService {

	@NotNull
	IOslcService oslcService;

	@Inject
	public BackLinkService(@NotNull IOslcService oslcService) {
		this.oslcService = oslcService;
	}

	@Override
	public void createBacklink(@NotNull String oslcItemLabel, @NotNull URI oslcItemURI,
			@NotNull String oslcRole,
			@NotNull String projectId,
			@NotNull String workItemId) throws Exception {
		// toASCIIString percent-encodes any non-ASCII characters, so the stored URL is a pure
		// ASCII string.
		BackLinkData backLinkData = new BackLinkData(oslcItemLabel, oslcItemURI.toASCIIString(), oslcRole);			
		oslcService.createBacklink(backLinkData, IOslcService.getWorkItemOslcUri(projectId, workItemId), workItemId);
	}

	@Override
	public void removeBacklink(@NotNull String oslcItemLabel, @NotNull URI oslcItemURI, @NotNull String oslcRole,
			@NotNull String projectId, @NotNull String workItemId) throws Exception {
		BackLinkData backLinkData = new BackLinkData(oslcItemLabel, oslcItemURI.toASCIIString(), oslcRole);
		// Removal passes no id beyond the origin URI, unlike creation.
		oslcService.removeBacklink(backLinkData, IOslcService.getWorkItemOslcUri(projectId, workItemId));
		
	}

}
