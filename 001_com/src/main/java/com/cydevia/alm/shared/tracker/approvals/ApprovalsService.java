/*
 * Declares the GWT RPC contract for approvals on work items, served under the relative path
 * "ApprovalsService". Clients call it through the matching asynchronous interface. It reads
 * approvals data and statistics for a set of work item ids or for a prototype in a scope, and
 * saves approvals passed as a map of item ids to payloads.
 */
package com.cydevia.alm.shared.tracker.approvals;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.tracker.sidebar.approvals.impl.ApprovalsData;
import com.cydevia.alm.shared.tracker.sidebar.approvals.impl.ApprovalsPayload;
import com.cydevia.alm.shared.tracker.sidebar.approvals.impl.ApprovalsStatistics;
import com.cydevia.portal.shared.navigation.IScope;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

@RemoteServiceRelativePath("ApprovalsService")
public interface ApprovalsService extends RemoteService {

    /**
     * Returns one map entry per string key for the requested work items. includeDerivedInfo and
     * approverId are passed to the server unchanged.
     */
    Map<String, ApprovalsData> getApprovalsData(Set<String> workItemIds, String contextId, boolean includeDerivedInfo, String approverId);

    ApprovalsStatistics getApprovalsStatistics(Set<String> workItemIds, String contextId);

    /**
     * Overloads must stay in step with the async interface, where each one gains a trailing
     * callback.
     */
    ApprovalsStatistics getApprovalsStatistics(Set<String> workItemIds);

    ApprovalsStatistics getApprovalsStatistics(String prototypeId, IScope localizationScope, String approverId, boolean includeDerified,
            String queryContextId);

    /**
     * selectedItems may be null, as its annotation allows.
     */
    void saveApprovals(Map<String, ApprovalsPayload> itemIdsToApprovalsData, boolean beforeReviewer,
            @Nullable StrictList<WorkItemReference> selectedItems);

}
