/*
 * Holds one approval edit: the status it started from, the status now chosen, and the comment
 * models added or changed during the edit. It reports whether anything differs from the start.
 * When built from a status, both statuses start equal, so a fresh payload reports no change until
 * setCurrentStatus or a comment alters it. Null statuses count as NONE in both getStatus and the
 * status comparison.
 */
package com.cydevia.alm.shared.tracker.sidebar.approvals.impl;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class ApprovalPayload implements Serializable, IsSerializable {

    private ApprovalStatus originalStatus;

    private ApprovalStatus currentStatus;

    /**
     * Starts empty, so hasComments, hasNewComments and isResolutionModified all return false until
     * addComment is called. removeComment drops the first element equal to its argument.
     */
    private List<ApprovalCommentModel> modifiedComments = new LinkedList<ApprovalCommentModel>();

    public ApprovalPayload() {
        //empty ctr for serialization
    }

    public ApprovalPayload(ApprovalStatus originalStatus) {
        this.originalStatus = originalStatus;
        this.currentStatus = originalStatus;
    }

    public ApprovalStatus getStatus() {
        return currentStatus != null ? currentStatus : ApprovalStatus.NONE;
    }

    public ApprovalPayload setOriginalStatus(ApprovalStatus originalStatus) {
        this.originalStatus = originalStatus;
        return this;
    }

    public ApprovalPayload setCurrentStatus(ApprovalStatus currentStatus) {
        this.currentStatus = currentStatus;
        return this;
    }

    public List<ApprovalCommentModel> getModifiedComments() {
        return modifiedComments;
    }

    public void addComment(ApprovalCommentModel approvalCommentModel) {
        this.modifiedComments.add(approvalCommentModel);
    }

    public void removeComment(ApprovalCommentModel approvalCommentModel) {
        this.modifiedComments.remove(approvalCommentModel);
    }
    

    public boolean hasComments() {
        return !modifiedComments.isEmpty();
    }
    
    public boolean isStatusModified() {
        // A null on either side is read as NONE, so an original of null and a current of NONE is
        // not a change.
        return !sameStatus(currentStatus, originalStatus);
    }

    /**
     * Returns true if there is new comment, change of resolution or change of status.
     */
    public boolean isModified() {
        // Returns true as soon as one of the three checks finds a difference, tried in the order
        // written.
        if (hasNewComments() || isResolutionModified() || isStatusModified()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isResolutionModified() {
        for (ApprovalCommentModel comment : modifiedComments) {
            // Comments that existed before the edit count only when their resolved flag differs
            // from the recorded original resolution. New comments are left to hasNewComments, so a
            // new comment alone never makes this true.
            if (!comment.isNew() && (comment.isResolved() != comment.getOriginalResolution())) {
                return true;
            }
        }
        return false;
    }

    public boolean hasNewComments() {
        for (ApprovalCommentModel comment : modifiedComments) {
            if (comment.isNew()) {
                return true;
            }
        }
        return false;
    }

    private boolean sameStatus(ApprovalStatus status1, ApprovalStatus status2) {
        status1 = status1 != null ? status1 : ApprovalStatus.NONE;
        status2 = status2 != null ? status2 : ApprovalStatus.NONE;
        return status1.equals(status2);
    }

}
