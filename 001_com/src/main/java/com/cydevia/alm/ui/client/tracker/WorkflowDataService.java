/*
 * Declares the synchronous side of a GWT RPC service with three calls: one returning WorkflowData,
 * one sending an array of field values, and one taking a site context and a nullable baseline.
 * WorkflowDataServiceAsync mirrors each with a trailing callback.
 */
package com.cydevia.alm.ui.client.tracker;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.cydevia.alm.tracker.web.internal.shared.WorkflowData;
import com.cydevia.portal.shared.navigation.PortalSiteContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Calls go to the module base URL plus this path, so the servlet mapping must use the same name.
 */
@RemoteServiceRelativePath("WorkflowDataService")
public interface WorkflowDataService extends RemoteService {
    WorkflowData loadWorkflowDataByContext(PortalSiteContext site, String localProjectId, String workflowId);

	void saveWorkflowDataByContext(PortalSiteContext site, String localProjectId, String workitemID, String[] fieldValues, String lastSavedText, String namePrefix);

	void refreshSignatureStates(@NotNull PortalSiteContext site, @Nullable String baseline);
}
