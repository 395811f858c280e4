/*
 * Gives the client-side form of ApprovalsService, following the GWT RPC convention. Each method
 * takes the same arguments as its synchronous twin plus a trailing AsyncCallback typed to that
 * twin's return value, and returns nothing itself because the result arrives later through the
 * callback. Any change to a signature in either interface has to be mirrored in the other.
 */
package com.cydevia.alm.shared.tracker.approvals;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.tracker.sidebar.approvals.impl.ApprovalsData;
import com.cydevia.alm.shared.tracker.sidebar.approvals.impl.ApprovalsPayload;
import com.cydevia.alm.shared.tracker.sidebar.approvals.impl.ApprovalsStatistics;
import com.cydevia.portal.shared.navigation.IScope;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public interface ApprovalsServiceAsync {

    void getApprovalsData(Set<String> workItemIds, String contextId, boolean includeDerivedInfo, String approverId,
            AsyncCallback<Map<String, ApprovalsData>> callback);

    void getApprovalsStatistics(Set<String> workItemIds, String contextId, AsyncCallback<ApprovalsStatistics> callback);

    /**
     * This overload and the two around it are told apart only by their parameter lists, just as in
     * the synchronous interface.
     */
    void getApprovalsStatistics(Set<String> workItemIds, AsyncCallback<ApprovalsStatistics> callback);

    void getApprovalsStatistics(String prototypeId, IScope localizationScope, String approverId, boolean includeDerified,
            String queryContextId, AsyncCallback<ApprovalsStatistics> callback);

    /**
     * The callback is typed Void because the synchronous save returns nothing; its success only
     * signals that the save completed.
     */
    void saveApprovals(Map<String, ApprovalsPayload> itemIdsToApprovalsData, boolean beforeReviewer,
            @Nullable StrictList<WorkItemReference> selectedItems, AsyncCallback<Void> callback);

}
