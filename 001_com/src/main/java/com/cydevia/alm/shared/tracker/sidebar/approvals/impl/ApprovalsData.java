/*
 * Holds the approval state of one item as it is passed between server and GWT client. This covers
 * the overall status, comment flags, statistics and the caller's permissions, and, once loaded,
 * the per-user approvals and the root comments. The constructor fills the summary fields, and
 * approvals and comment roots arrive later through their setters; a null in either means that part
 * has not been loaded yet. Until setApprovals has run, getStatus by user returns null and
 * getApprovalsByUser throws. hasUnresolvedComments prefers the loaded comments over the summary
 * flag.
 */
package com.cydevia.alm.shared.tracker.sidebar.approvals.impl;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApprovalsData implements IsSerializable {

    /**
     * The set of actions the current user may take; each can* method returns true only when its
     * permission is in the set.
     */
    public static class ApprovalPermissions implements IsSerializable {

        public static enum ApprovalPermission implements IsSerializable {
            APPROVE,
            COMMENT,
            RESET
        }

        private Set<ApprovalPermission> permissions = new HashSet<ApprovalPermission>();

        public ApprovalPermissions setPermission(final ApprovalPermission permission) {
            permissions.add(permission);
            return this;
        }

        public ApprovalPermissions unsetPermission(final ApprovalPermission permission) {
            permissions.remove(permission);
            return this;
        }

        /**
         * For example, setPermission(COMMENT, false) removes COMMENT; adding a permission already
         * present or removing an absent one changes nothing.
         */
        public ApprovalPermissions setPermission(final ApprovalPermission permission, final boolean set) {
            if (set) {
                setPermission(permission);
            } else {
                unsetPermission(permission);
            }
            return this;
        }

        public boolean canApprove() {
            return permissions.contains(ApprovalPermission.APPROVE);
        }

        public boolean canComment() {
            return permissions.contains(ApprovalPermission.COMMENT);
        }

        public boolean canReset() {
            return permissions.contains(ApprovalPermission.RESET);
        }

        private ApprovalPermissions setPermissionsInternal(final Set<ApprovalPermission> permissions) {
            this.permissions = permissions;
            return this;
        }

        /**
         * The copy gets its own set, so changing the clone's permissions leaves this one
         * unchanged.
         */
        public ApprovalPermissions myClone() {
            return new ApprovalPermissions().setPermissionsInternal(new HashSet<ApprovalPermission>(permissions));
        }
    }

    public static class Approval implements IsSerializable {
        private String userId;
        private String userLabel;
        private ApprovalStatus status;

        private Approval() {
            // for GWT serialization
        }

        public Approval(final String userId, final String userLabel, final ApprovalStatus status) {
            this.userId = userId;
            this.userLabel = userLabel;
            this.status = status;
        }

        public String getUserId() {
            return userId;
        }

        public String getUserLabel() {
            return userLabel;
        }

        public ApprovalStatus getStatus() {
            return status;
        }
    }

    private boolean heading;
    private ApprovalStatus status;
    private boolean hasComments;
    private boolean hasUnresolvedComments;
    private ApprovalsStatistics statistics;

    // if null, approvals haven't been loaded yet
    private Collection<Approval> approvals;

    // if null, comments haven't been loaded yet
    private List<ApprovalCommentModel> commentRoots;

    private ApprovalPermissions permissions;

    private ApprovalsData() {
        // for GWT serialization
    }

    public ApprovalsData(final ApprovalStatus status, final ApprovalPermissions permissions, final boolean heading,
                         final boolean hasComments, final boolean hasUnresolvedComments,
                         final ApprovalsStatistics statistics) {
        this.status = status;
        // A null permissions argument becomes an empty set, so every can* check returns false; a
        // null statistics argument becomes a fresh ApprovalsStatistics.
        if (permissions != null) {
            this.permissions = permissions;
        } else {
            this.permissions = new ApprovalPermissions();
        }
        this.heading = heading;
        this.hasComments = hasComments;
        this.hasUnresolvedComments = hasUnresolvedComments;
        this.statistics = statistics != null ? statistics : new ApprovalsStatistics();
    }

    public boolean isHeading() {
        return heading;
    }

    public ApprovalStatus getStatus() {
        return status;
    }

    /**
     * Returns null when approvals are not loaded or when no approval has this user id; the first
     * matching approval wins. userId must not be null.
     */
    public ApprovalStatus getStatus(String userId) {
        ApprovalStatus status = null;
        if (isFullyLoaded()) {
            for (final Approval approval : getApprovals()) {
                if (userId.equals(approval.getUserId())) {
                    status = approval.getStatus();
                    break;
                }
            }
        }
        return status;
    }

    public boolean hasComments() {
        return hasComments;
    }

    public ApprovalsStatistics getStatistics() {
        return statistics;
    }

    public ApprovalsData setApprovals(Collection<Approval> approvals) {
        // A null collection is stored as empty, which still counts as loaded for isFullyLoaded.
        if (approvals == null) {
            approvals = Collections.emptyList();
        }
        this.approvals = approvals;
        return this;
    }

    public Collection<Approval> getApprovals() {
        return approvals;
    }

    public Map<String, Approval> getApprovalsByUser() {
        if (approvals == null) {
            throw new IllegalStateException("approvals must be loaded");
        }

        Map<String, Approval> result = new HashMap<String, Approval>();
        // If two approvals share a user id, the later one in iteration order replaces the earlier
        // one.
        for (Approval approval : approvals) {
            result.put(approval.getUserId(), approval);
        }
        return result;
    }

    public boolean isFullyLoaded() {
        if (approvals != null) {
            return true;
        } else {
            return false;
        }
    }

    public ApprovalsData setCommentRoots(final List<ApprovalCommentModel> commentRoots) {
        this.commentRoots = commentRoots;
        return this;
    }

    public List<ApprovalCommentModel> getCommentRoots() {
        return commentRoots;
    }

    public ApprovalPermissions getPermissions() {
        return permissions;
    }

    public boolean hasUnresolvedComments() {
        // With comments loaded and not empty, the answer comes from their resolved state; a null
        // or empty list falls back to the flag given to the constructor. For example, with two
        // roots of which one is unresolved, the method returns true whatever the flag says.
        if (commentRoots != null && !commentRoots.isEmpty()) {
            for (final ApprovalCommentModel comment : commentRoots) {
                if (!comment.isResolved()) {
                    return true;
                }
            }
            return false;
        }
        return hasUnresolvedComments;
    }
}
