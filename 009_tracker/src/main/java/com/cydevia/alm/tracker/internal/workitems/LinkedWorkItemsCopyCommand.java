/*
 * Copies the direct links of one work item onto another. execute walks the source's direct link
 * structs and skips any whose role id is "branched_from". It adds each remaining link to the
 * target with the same linked item, role, revision and suspect flag.
 */
package com.cydevia.alm.tracker.internal.workitems;

import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.ILinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.IWorkItem;

import org.jetbrains.annotations.NotNull;

public class LinkedWorkItemsCopyCommand {

    @NotNull
    private final IWorkItem source;
    @NotNull
    private final IWorkItem target;

    public LinkedWorkItemsCopyCommand(@NotNull IWorkItem source, @NotNull IWorkItem target) {
        this.source = source;
        this.target = target;
    }

    public void execute() {
        for (ILinkedWorkItemStruct linkedItem : source.getLinkedWorkItemsStructsDirect()) {

            if (!shouldCopy(linkedItem)) {
                continue;
            }
            copy(linkedItem);
        }
    }

    /**
     * A link with a null role is still copied; only a non-null role whose id is exactly
     * "branched_from" is left out.
     */
    private boolean shouldCopy(@NotNull ILinkedWorkItemStruct linkedItem) {
        ILinkRoleOpt linkRole = linkedItem.getLinkRole();
        if (linkRole != null && "branched_from".equals(linkRole.getId())) {
            return false;
        }
        return true;
    }

    private void copy(
            @NotNull ILinkedWorkItemStruct linkedItem
    ) {
        // The revision and suspect flag are carried over unchanged, so the target's link points at
        // the same revision and keeps its suspect state.
        target.addLinkedItem(
                linkedItem.getLinkedItem(),
                linkedItem.getLinkRole(),
                linkedItem.getRevision(),
                linkedItem.isSuspect());

    }
}
