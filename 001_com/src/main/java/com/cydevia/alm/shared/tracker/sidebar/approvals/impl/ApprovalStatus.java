/*
 * Maps each approval state to a status id, a display color, localized labels and the search-query
 * text used by the sidebar filters. NONE has no id, so its label methods return null. For NONE,
 * both query builders instead negate all three real states. fromStatusId scans the constants and
 * returns null when nothing matches.
 */
package com.cydevia.alm.shared.tracker.sidebar.approvals.impl;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.tracker.query.impl.user.ApprovalsOption;
import com.cydevia.alm.tracker.web.internal.shared.JSApproval;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.io.Serializable;

public enum ApprovalStatus implements Serializable, IsSerializable {
    APPROVED(JSApproval.STATUS_APPROVED, "#48a74c"),
    DISAPPROVED(JSApproval.STATUS_DISAPPROVED, "#de6267"),
    WAITING(JSApproval.STATUS_WAITING, "#00bcb4"),
    NONE(null, "#dddddd");

    private String statusId;
    private String color;

    private ApprovalStatus(String statusId, String color) {
        this.statusId = statusId;
        this.color = color;
    }

    public String getStatusId() {
        return statusId;
    }

    public String getLabel(UiContext pContext) {
        // The label key is built from the id, e.g. "enum.approval-status.option." + id + ".label",
        // and getLabelMulti adds ".multi".
        return statusId != null ? pContext.localization().getString("enum.approval-status.option." + statusId + ".label") : null;
    }

    public String getLabelMulti(UiContext pContext) {
        return statusId != null ? pContext.localization().getString("enum.approval-status.option." + statusId + ".label.multi") : null;
    }

    public String getColor() {
        return color;
    }

    /**
     * Filters on the current user's own approval. For WAITING the result is "approvals:" +
     * Waiting's value prefix + "$[user.id]". For NONE it requires that the user has none of the
     * three approval kinds, joined with AND NOT.
     */
    public String getQueryForCurrentUser(boolean excludeHeading) {
        ApprovalsOption option;
        switch (this) {
        case APPROVED: option = ApprovalsOption.Approved; break;
        case DISAPPROVED: option = ApprovalsOption.Disapproved; break;
        case WAITING: option = ApprovalsOption.Waiting; break;
        default: option = null; break;
        }

        String query;
        String user = "$[user.id]";
        if (option != null) {
            query = "approvals:" + option.getValuePrefix() + user;
        } else {
            query = "NOT approvals:" + ApprovalsOption.Approved.getValuePrefix() + user
                  + " AND NOT approvals:" + ApprovalsOption.Disapproved.getValuePrefix() + user
                  + " AND NOT approvals:" + ApprovalsOption.Waiting.getValuePrefix() + user;
        }
        // The heading exclusion is appended after either form, so it applies to the whole NONE
        // conjunction as well.
        if (excludeHeading) {
            query += " AND NOT type:" + "heading";
        }
        return query;
    }

    /**
     * Get query for "All approvals" mode.
     */
    public String getQueryForAllUsers(boolean excludeHeading) {
        String query;
        // This filters on the item's overall approval state rather than the user's. NONE becomes
        // NOT approvalState:( followed by the three real ids separated by spaces and a closing
        // parenthesis.
        if (this != NONE) {
            query = "approvalState:" + getStatusId();
        } else {
            query = "NOT approvalState:("
                  + APPROVED.getStatusId() + " "
                  + DISAPPROVED.getStatusId() + " "
                  + WAITING.getStatusId() + ")";
        }
        if (excludeHeading) {
            query += " AND NOT type:" + "heading";
        }
        return query;
    }

    public static ApprovalStatus fromStatusId(String statusId) {
        // Linear scan over all constants, returning the first one whose id equals the argument
        // according to JSSharedUtil.areEqual.
        for (ApprovalStatus as : ApprovalStatus.values()) {
            if (JSSharedUtil.areEqual(as.getStatusId(), statusId)) {
                return as;
            }
        }
        return null;
    }
}
