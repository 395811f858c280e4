/*
 * Exposes one approval-valued property of a work item as a scalar field. Reading looks up the raw
 * value under the field id and wraps it in a new ProxyApproval with the work item as container.
 * Writing stores the unwrapped tracker structure. Both first check that the transaction is not
 * finished.
 */
package com.cydevia.alm.server.api.model.approval;

import com.cydevia.alm.server.api.model.fields.ProxyScalarField;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.approval.Approval;
import com.cydevia.alm.shared.api.model.approval.ApprovalField;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.model.IApprovalStruct;
import com.cydevia.alm.tracker.model.IWorkItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyApprovalField extends ProxyScalarField<Approval> implements ApprovalField {

    @NotNull
    private final IWorkItem workItem;

    protected ProxyApprovalField(@NotNull String id, @NotNull IWorkItem object, @NotNull InternalReadOnlyTransaction transaction) {
        super(id, object, transaction);
        // A typed reference to the same object is kept because it is passed as the container of
        // every approval this field returns.
        this.workItem = object;
    }

    @Override
    @Nullable
    public Approval get() {
        transaction.checkNotFinished();
        // The cast expects an approval structure under this id, and a value of another type throws
        // ClassCastException. Each call builds a new wrapper, so results should be compared with
        // equals, not identity.
        IApprovalStruct old = (IApprovalStruct) object.getValue(id);
        return old == null ? null : new ProxyApproval(old, this.workItem, this.transaction);
    }

    @Override
    public void set(@Nullable Approval value) {
        transaction.checkNotFinished();
        // Null clears the value. Otherwise the tracker structure behind the approval is stored,
        // not the wrapper itself.
        object.setValue(id, value == null ? null : value.getOldApi());
    }

    @Override
    @NotNull
    protected Renderer renderImpl() {
        // An unset approval yields an EmptyRenderer instead of an approval label.
        Approval approval = get();
        return approval == null ? new EmptyRenderer<>(getUiContext()) : new ApprovalRendererImpl(getUiContext(), approval);
    }
}
