/*
 * Work item workflow condition that needs at least one approved approval and no disapproved one.
 * It reports the first disapprover by label, or, if there is no disapproval, the lack of any
 * approval.
 */
package com.cydevia.alm.tracker.spi.workflow.conditions;

import com.cydevia.alm.tracker.model.IApprovalStruct;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.workflow.IArguments;
import com.cydevia.alm.tracker.workflow.ICallContext;
import com.cydevia.platform.i18n.Localization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Passes if at least one approval is "approved" and none is "disapproved".
 */
public class AtLeastOneApprovedAndNooneDisapprovedCondition extends AbstractWorkflowCondition<IWorkItem> {

    @Override
    @Nullable
    public String passesConditionWithFailureMessage(@NotNull ICallContext<IWorkItem> context, @NotNull IArguments arguments) {
        boolean approved = false;
        for (IApprovalStruct approval : context.getTarget().getApprovals()) {
            // Scanning continues after an approval so that a later disapproval can still fail the
            // check.
            approved |= "approved".equals(approval.getStatus().getId());
            if ("disapproved".equals(approval.getStatus().getId())) {
                String userLabel = getUserLabel(approval.getUser());
                return Localization.getString("workflow.condition.atLeastOneApprovedAndNooneDisapproved.failed.oneDisapproval", new String[]{userLabel});
            }
        }
        // Reached only when there are no disapprovals; an empty approval list fails here with the
        // no-approval message.
        return approved ? null : Localization.getString("workflow.condition.atLeastOneApprovedAndNooneDisapproved.failed.noApproval");
    }

}
