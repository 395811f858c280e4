/*
 * Carries the approval changes collected in the document sidebar into the persist step, where they
 * are written through the transaction's work item API. The constructor captures the approvals map,
 * the acting user id, a secured flag and an optional list of work items to comment on. persist
 * decides whether there is anything to write. The user id is used only in that decision and is not
 * passed on to saveApprovals.
 */
package com.cydevia.alm.shared.dle.sidebar.approvals;

import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.dle.DlePersistContext;
import com.cydevia.alm.shared.dle.persist.DleSubSaveRequest;
import com.cydevia.alm.shared.tracker.sidebar.approvals.impl.ApprovalsPayload;
import com.cydevia.alm.shared.util.StringUtils;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleApprovalsSaveRequest extends DleSubSaveRequest {
    private Map<String, ApprovalsPayload> approvals;
    private String userId;
    private boolean secured;
    private StrictList<WorkItemReference> securedItemsToComment;

    private DleApprovalsSaveRequest() {
    }

    public DleApprovalsSaveRequest(@NotNull Map<String, ApprovalsPayload> approvals, @NotNull String userId, boolean secured, @Nullable StrictList<WorkItemReference> securedItemsToComment) {
        this.approvals = approvals;
        this.userId = userId;
        this.secured = secured;
        this.securedItemsToComment = securedItemsToComment;
    }

    @Override
    public void persist(@NotNull final DlePersistContext persistContext) {
        // A save happens when there are approvals and the user id is not blank after trimming, or
        // when there are secured items to comment on, even with no approvals. For example, an
        // empty map with a "" user id and a null list writes nothing.
        if ((!this.approvals.isEmpty() && !StringUtils.isEmptyTrimmed(this.userId)) || (securedItemsToComment != null && !securedItemsToComment.isEmpty())) {
            persistContext.getTransaction().workItems().saveApprovals(this.approvals, secured, securedItemsToComment);
        }
    }

}
