/*
 * Work item workflow condition that passes only when every approval has the status named by the
 * commonApprovalState argument, which defaults to approved. The first approval with any other
 * status stops the scan and yields a localized message built from that approver's label and the
 * required status label. A work item with no approvals passes.
 */
package com.cydevia.alm.tracker.spi.workflow.conditions;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.model.IApprovalStruct;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.workflow.IArguments;
import com.cydevia.alm.tracker.workflow.ICallContext;
import com.cydevia.platform.i18n.Localization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ApprovalStatusCondition extends AbstractWorkflowCondition<IWorkItem> {

    private static final String COMMON_APPROVAL_STATUS_PARAM = "commonApprovalState";

    @Override
    @Nullable
    public String passesConditionWithFailureMessage(@NotNull ICallContext<IWorkItem> context, @NotNull IArguments arguments) {
        String approvalStatus = arguments.getAsString(COMMON_APPROVAL_STATUS_PARAM, "approved");
        for (IApprovalStruct approval : context.getTarget().getApprovals()) {
            // Compares status IDs, so a single approval that does not match is enough to fail.
            if (!approvalStatus.equals(approval.getStatus().getId())) {
                String userLabel = getUserLabel(approval);
                String statusLabel = getStatusLabel(approvalStatus);
                return Localization.getString("workflow.condition.approvalState.failed", new String[]{userLabel, statusLabel});
            }
        }
        return null;
    } // end passesConditionWithFailureMessage()

    @NotNull
    private String getStatusLabel(@NotNull String approvalStatus) {
        String key = new StringBuilder("enum.approval-status.option.").append(approvalStatus).append(".label").toString();
        // Falls back to the raw status ID when no localization key exists for it, for example a
        // status with no translated label.
        return Localization.keyExists(key) ? Localization.getString(key) : approvalStatus;
    }

    @NotNull
    private String getUserLabel(@NotNull IApprovalStruct approval) {
        IUser user = approval.getUser();
        String userLabel = "";
        if (user != null) {
            // Unresolvable users are shown by their ID; a null user gives an empty string.
            userLabel = user.isUnresolvable() ? user.getId() : user.getLabel();
        }
        return userLabel;
    }

} // end ApprovalStatusCondition
