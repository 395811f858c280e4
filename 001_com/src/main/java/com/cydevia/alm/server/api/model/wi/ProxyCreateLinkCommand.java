/*
 * Builds a link from a target work item to a source work item. revision() and suspect() set the
 * options, and role() performs the link using them. Every method first checks that the transaction
 * is still open.
 */
package com.cydevia.alm.server.api.model.wi;

import com.cydevia.alm.server.api.model.wi.linked.ProxyLinkedWorkItem;
import com.cydevia.alm.shared.api.model.wi.CreateLinkCommand;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wi.linked.LinkedWorkItem;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.internal.model.WorkItem;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.ILinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.IEnumOption;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyCreateLinkCommand implements CreateLinkCommand {
    @NotNull
    private WorkItemReference source;
    @NotNull
    private InternalReadOnlyTransaction transaction;
    @NotNull
    private IWorkItem target;

    /**
     * Defaults that role() uses when the setters are not called: no revision, and not suspect.
     */
    private String revision = null;
    private boolean suspect;

    public ProxyCreateLinkCommand(@NotNull IWorkItem target, @NotNull WorkItemReference source, @NotNull InternalReadOnlyTransaction transaction) {
        this.target = target;
        this.source = source;
        this.transaction = transaction;
    }

    @Override
    @Nullable
    public LinkedWorkItem role(@NotNull String value) {
        transaction.checkNotFinished();
        // The source is resolved through the transaction and used in its old-API form. Its project
        // supplies the enum that wraps the role string.
        IWorkItem workItem = source.get(transaction).getOldApi();
        IEnumOption role = workItem.getTrackerService().getTrackerProject(source.projectId())
                                    .getWorkItemLinkRoleEnum()
                                    .wrapOption(value);
        // target must be the internal WorkItem implementation for this cast to succeed. The link
        // is added on target and points at the source item.
        ILinkedWorkItemStruct linkedWorkItem = ((WorkItem) target).addLinkedWorkItem(workItem, (ILinkRoleOpt) role, revision, suspect);
        return linkedWorkItem == null ? null : new ProxyLinkedWorkItem(linkedWorkItem, workItem, transaction, false);
    }

    @Override
    @NotNull
    public CreateLinkCommand revision(@Nullable String value) {
        transaction.checkNotFinished();
        revision = value;
        return this;
    }

    @Override
    @NotNull
    public CreateLinkCommand suspect(boolean value) {
        transaction.checkNotFinished();
        suspect = value;
        return this;
    }
}
