/*
 * Checks permissions when approvals are added to, removed from or changed on a single work item.
 * Each check goes through the tracker policy and throws if the current user lacks the right. When
 * approval or disapproval is recorded and secure approvals are configured, the check also requires
 * the call to run inside a signed context. After the approval checks pass, the optional callback
 * is asked to bypass the instance modification check if the persistence policy would not let the
 * user modify the work item itself.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ITrackerPolicy;
import com.cydevia.alm.tracker.internal.model.signatures.SignedContext;
import com.cydevia.alm.tracker.model.IApprovalStatusOpt;
import com.cydevia.alm.tracker.model.IApprovalStruct;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.config.Configuration;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.spi.ISecurityReferee;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemApprovalsSecurityReferee implements ISecurityReferee {

    @NotNull
    private final IWorkItem workItem;
    @NotNull
    private final ITrackerPolicy trackerPolicy;

    /**
     * May be null; then no bypass is ever requested.
     */
    private final SecurityCallback securityCallback;

    /**
     * @param workItem WorkItem instance for which the referee controls access to the WorkItem's approvals.
     * @param securityCallback If workItem security checks need to be bypassed, securityCallback is required.
     */
    public WorkItemApprovalsSecurityReferee(@NotNull IWorkItem workItem, @Nullable SecurityCallback securityCallback) {
        this.workItem = workItem;
        this.securityCallback = securityCallback;
        // The policy is fetched once here and used for every later check.
        this.trackerPolicy = workItem.getTrackerService().getTrackerPolicy();
    }

    public void checkRemove(Object owner, Object value) {
        checkAddOrRemove((IApprovalStruct) value);
    }

    public void checkAdd(Object owner, Object value) {
        // Adding an approval that is already approved or disapproved also needs the signed
        // context, the same as changing its status to one of those values.
        IApprovalStruct approval = (IApprovalStruct) value;
        checkAddOrRemove(approval);
        if (isApprovedOrDisapproved(approval.getStatus())) {
            checkSignedContext();
        }
    }

    protected void checkSignedContext() {
        // The signed context is required only when the secure approvals setting is on; its
        // operation label gets the project and item ids joined by a slash, such as "P/12" for item
        // 12 in project P.
        if (Configuration.getInstance().ui().secureApprovals()) {
            SignedContext.checkIsIn(Localization.getString("core.signatures.operation.workItemApproval",
                    new String[] { workItem.getProjectId() + "/" + workItem.getId() }));
        }
    }

    private void checkAddOrRemove(IApprovalStruct approval) {
        trackerPolicy.checkCanApproveDisapprove(workItem, approval, null);
        checkBypassInstanceSecurity();
    }

    private void checkBypassInstanceSecurity() {
        // After the approval permission has passed, approvals may be edited on an item that the
        // user could not otherwise modify.
        if (securityCallback != null) {
            if (!workItem.getDataSvc().getPersistencePolicy().canModifyInstance(workItem)) {
                securityCallback.bypassInstanceModificationSecurityCheck();
            }
        }
    }

    public void checkModify(Object owner, Object oldValue, Object newValue) {
        // Changes to anything other than the approver or the status return without checks. Setting
        // an approver on an empty approval is allowed when the user can modify the item; otherwise
        // the user needs approve rights for themselves or for others. An existing approver is
        // never replaced.
        IApprovalStruct approval = (IApprovalStruct) owner;
        if (!(oldValue instanceof IApprovalStatusOpt || newValue instanceof IApprovalStatusOpt)) {
            if ((oldValue instanceof IUser || newValue instanceof IUser)) {
                // It is not yet possible to change approver, this code is prepared for easier enabling it.
                IUser oldUser = (IUser) oldValue;
                if (oldUser != null) {
                    throw new IllegalStateException("It is not allowed to change approvee in an approval.");
                }
                IUser newUser = (IUser) newValue;
                if (!workItem.can().modify()) {
                    if (isCurrentUser(newUser)) {
                        trackerPolicy.checkCanApproveDisapprove(workItem);
                    } else {
                        trackerPolicy.checkCanApproveDisapproveOthers(workItem);
                    }
                }
                checkBypassInstanceSecurity();
            }
            return;
        }
        // Past this point the status is changing, which needs an approver already in place.
        if (approval.getUser() == null) {
            throw new IllegalStateException("It is not allowed to set approval status in ann approval without an approvee.");
        }
        IApprovalStatusOpt oldStatus = (IApprovalStatusOpt) oldValue;
        IApprovalStatusOpt newStatus = (IApprovalStatusOpt) newValue;
        // A status that is neither approved nor disapproved counts as a reset. It passes without
        // approve rights if the project policy allows resets, or if the old status was not final
        // and the user can modify the item.
        if (!isApprovedOrDisapproved(newStatus)) {
            // Resetting the approval
            if (trackerPolicy.canResetApprovals(workItem.getContextId())) {
                // Resetting is allowed for all users with approve/disapprove permissions
                checkBypassInstanceSecurity();
                return;
            }
            if (isApprovedOrDisapproved(oldStatus) || !workItem.can().modify()) {
                // It will be allowed only for user who has the permission "canResetApprovals".
            } else {
                // Anyone who can modify the work item can reset approvals that were not approved yet.
                checkBypassInstanceSecurity();
                return;
            }
        }
        // Approving your own approval needs the plain approve right; someone else's needs the
        // right for others.
        if (isCurrentUserApproval(approval)) {
            trackerPolicy.checkCanApproveDisapprove(workItem);
        } else {
            trackerPolicy.checkCanApproveDisapproveOthers(workItem);
        }
        if (isApprovedOrDisapproved(newStatus)) {
            checkSignedContext();
        }
        checkBypassInstanceSecurity();
    }

    private boolean isApprovedOrDisapproved(@Nullable IApprovalStatusOpt status) {
        // Null, or any status id other than "approved" or "disapproved", returns false.
        String statusId = status != null ? status.getId() : null;
        return "approved".equals(statusId) || "disapproved".equals(statusId);
    }

    private boolean isCurrentUserApproval(@NotNull IApprovalStruct approval) {
        return isCurrentUser(approval.getUser());
    }

    /**
     * A null user, or no current user, returns false.
     */
    private boolean isCurrentUser(@Nullable IUser user) {
        String currentUserId = getCurrentUserId();
        if (user != null && user.getId().equals(currentUserId)) {
            return true;
        }
        return false;
    }

    @Nullable
    protected String getCurrentUserId() {
        return workItem.getDataSvc().getSecurityService().getCurrentUser();
    }

    public interface SecurityCallback
    {
        void bypassInstanceModificationSecurityCheck();
    }
}
