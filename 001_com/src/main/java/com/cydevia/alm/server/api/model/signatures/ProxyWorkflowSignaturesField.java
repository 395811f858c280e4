/*
 * Presents the workflow signatures of a workflow object as WorkflowSignature wrappers, offered
 * three ways: the stored value under the field id, the manager's sorted list, and a lookup by
 * target status. Every wrapper receives the same workflow object and transaction, plus a verdict
 * enumeration fetched anew for each wrapped element. T is only satisfied by casting
 * ProxyWorkflowSignature, so callers must choose a T that class implements.
 */
package com.cydevia.alm.server.api.model.signatures;

import com.cydevia.alm.server.api.model.fields.ProxyIterableField;
import com.cydevia.alm.shared.api.model.RendererOfIterable;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.eo.Enumeration;
import com.cydevia.alm.shared.api.model.internal.RendererOfIterableImpl;
import com.cydevia.alm.shared.api.model.signatures.WorkflowSignature;
import com.cydevia.alm.shared.api.model.signatures.WorkflowSignaturesField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.LazyWrappingIterable;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.IWorkflowObject;
import com.cydevia.alm.tracker.model.signatures.IWorkflowSignature;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.model.IHasValues;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyWorkflowSignaturesField<T extends WorkflowSignature> extends ProxyIterableField<IHasValues, T>
        implements WorkflowSignaturesField<T> {

    @NotNull
    private final IWorkflowObject workflowObject;

    public ProxyWorkflowSignaturesField(@NotNull String id, @NotNull IWorkflowObject workflowObject, @NotNull InternalReadOnlyTransaction transaction) {
        super(id, workflowObject, transaction);
        this.workflowObject = workflowObject;
    }

    @Override
    public @NotNull IterableWithSize<T> sortedWorkflowSignatures() {
        // Unlike getIterable, the order here comes from the workflow signatures manager rather
        // than from the stored field value.
        StrictList<IWorkflowSignature> items = new StrictListImpl<>(workflowObject.getWorkflowSignaturesManager()
                        .getSortedWorkflowSignatures());
        return new LazyWrappingIterable<IWorkflowSignature, T>(items) {
            @Override
            protected @NotNull T wrap(@NotNull IWorkflowSignature element) {
                return (T) new ProxyWorkflowSignature(element, workflowObject, transaction, verdictEnumeration());
            }
        };
    }

    @Override
    public @Nullable T workflowSignature(@NotNull EnumOption targetStatus) {
        // The target option is mapped back to the legacy status option by id, through the object's
        // "status" field.
        IEnumOption targetStatusEnum = workflowObject.getEnumerationOptionForField("status", targetStatus.id());
        IWorkflowSignature workflowSignature = null;
        // Only an IStatusOpt can be looked up. An unknown id, or an option of another kind, leaves
        // workflowSignature null, and the method returns null.
        if (targetStatusEnum instanceof IStatusOpt) {
            workflowSignature = workflowObject.getWorkflowSignaturesManager().getWorkflowSignature((IStatusOpt) targetStatusEnum);
        }
        return workflowSignature == null ? null : (T) new ProxyWorkflowSignature(workflowSignature, workflowObject, transaction, verdictEnumeration());
    }

    @Override
    protected @NotNull RendererOfIterable renderImpl() {
        return new RendererOfIterableImpl<>(getUiContext(), this);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected @NotNull IterableWithSize<T> getIterable() {
        // Reads the stored value under id from the workflow object itself, which the constructor
        // passed as the base object. The unchecked cast assumes that value is an Iterable of
        // IWorkflowSignature.
        StrictList<IWorkflowSignature> items = new StrictListImpl((Iterable<IWorkflowSignature>) object.getValue(id));
        return new LazyWrappingIterable<IWorkflowSignature, T>(items) {
            @Override
            protected @NotNull T wrap(@NotNull IWorkflowSignature element) {
                return (T) new ProxyWorkflowSignature(element, workflowObject, transaction, verdictEnumeration());
            }
        };
    }

    @Override
    public @NotNull Enumeration verdictEnumeration() {
        // Looks up the "signature-verdict" enumeration for the object's project on every call with
        // no caching, so each wrapped element triggers a fresh lookup.
        return transaction.enumerations().getEnumeration("signature-verdict").forProject(workflowObject.getProjectId());
    }

}
