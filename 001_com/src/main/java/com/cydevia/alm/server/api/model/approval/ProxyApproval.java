/*
 * Wraps a tracker approval structure as a shared-API Approval bound to the read-only transaction
 * it was loaded in. The field accessors are built once in the constructor and cached. They read
 * from the wrapped structure, and the container object is handed on to the status field. Equality
 * and hash code delegate to the wrapped structure, so two wrappers of equal structures compare
 * equal whatever their transaction or container. Rendering goes through ApprovalRendererImpl with
 * the transaction's UI context.
 */
package com.cydevia.alm.server.api.model.approval;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.model.approval.Approval;
import com.cydevia.alm.shared.api.model.approval.ApprovalFields;
import com.cydevia.alm.shared.api.model.approval.ApprovalRenderer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.model.IApprovalStruct;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyApproval implements Approval {

    @NotNull
    private final IApprovalStruct approval;
    @NotNull
    private final InternalReadOnlyTransaction transaction;
    @NotNull
    private final ProxyApprovalFields fields;

    public ProxyApproval(@NotNull IApprovalStruct approval, @NotNull IPObject containerObject, @NotNull InternalReadOnlyTransaction transaction) {
        this.approval = approval;
        this.transaction = transaction;
        // This passes itself to ProxyApprovalFields before construction ends. That works only
        // because approval is assigned first: the fields constructor calls getOldApi on this
        // object.
        this.fields = new ProxyApprovalFields(this, containerObject, transaction);
    }

    @Override
    @NotNull
    @GwtIncompatible
    public IApprovalStruct getOldApi() {
        return approval;
    }

    @Override
    @NotNull
    public ApprovalFields fields() {
        return fields;
    }

    @Override
    public int hashCode() {
        return approval.hashCode();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // The instanceof check also makes null unequal. The transaction takes no part in equality.
        if (!(obj instanceof ProxyApproval)) {
            return false;
        }
        return approval.equals(((ProxyApproval) obj).approval);
    }

    @Override
    @NotNull
    public ApprovalRenderer render() {
        return new ApprovalRendererImpl(transaction.context(), this);
    }
}
