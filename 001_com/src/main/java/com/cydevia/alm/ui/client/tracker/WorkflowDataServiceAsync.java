/*
 * Client proxy interface for WorkflowDataService, obtained through GWT.create on the sync
 * interface. Each call returns immediately and delivers its result or failure to its last
 * AsyncCallback argument.
 */
package com.cydevia.alm.ui.client.tracker;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.tracker.web.internal.shared.WorkflowData;
import com.cydevia.portal.shared.navigation.PortalSiteContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface WorkflowDataServiceAsync {
	void loadWorkflowDataByContext(PortalSiteContext site, String localProjectId, String workflowId, AsyncCallback<WorkflowData> callback);

	void saveWorkflowDataByContext(PortalSiteContext site, String localProjectId, String workitemID, String[] fieldValues, String lastSavedText, String namePrefix, AsyncCallback<Void> async);

	void refreshSignatureStates(@NotNull PortalSiteContext site, @Nullable String baseline, @NotNull AsyncCallback<Void> callback);
}
