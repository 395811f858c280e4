/*
 * A permission that accepts exactly one name, the reset-approvals permission held in PERM. The
 * no-argument constructor uses that name, and the other constructor rejects any different name
 * with IllegalArgumentException.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.platform.security.Permission;

import org.jetbrains.annotations.NotNull;

public class ResetApprovalsPermission extends Permission {
    @NotNull
    public static final String PERM = "com.cydevia.tracker.WorkItem.resetApprovals";

    public ResetApprovalsPermission(@NotNull String permissionName) {
        super(permissionName);
        if(!"com.cydevia.tracker.WorkItem.resetApprovals".equals(permissionName)) {
            throw new IllegalArgumentException("Unknown permission: " + permissionName);
        }
    }

    public ResetApprovalsPermission() {
        super("com.cydevia.tracker.WorkItem.resetApprovals");
    }
}
