/*
 * A permission type that stands for the single approve/disapprove-others right and rejects any
 * other name at construction.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.platform.security.Permission;

import org.jetbrains.annotations.NotNull;

public class ApproveDisapproveOthersPermission extends Permission {
    
    @NotNull
    public static final String PERM = "com.cydevia.tracker.WorkItem.approveDisapproveOthers";
    
    public ApproveDisapproveOthersPermission(@NotNull String name) {
        super(name);
        
        // The superclass is built first, so a wrong name fails only after super(name) has run.
        if (!PERM.equals(name)) {
            throw new IllegalArgumentException("Unknown permission: " + name);
        }
    }
    
    public ApproveDisapproveOthersPermission() {
        super(PERM);
    }
}
