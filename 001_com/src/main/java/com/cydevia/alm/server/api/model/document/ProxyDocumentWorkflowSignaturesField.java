/*
 * Presents a document's workflow signatures as a field. Iterating it yields the signatures the
 * module stores under this field id, while the signer, sorted and per-status methods read from the
 * module's workflow signatures manager. Every listing wraps underlying elements lazily. Each
 * signature wrapper receives the module, the transaction and the verdict enumeration, so its own
 * fields can resolve further. The module is stored here as well so the manager and wrapper calls
 * can use it directly.
 */
package com.cydevia.alm.server.api.model.document;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.server.api.model.signatures.ProxyWorkflowSignaturesField;
import com.cydevia.alm.shared.api.model.document.DocumentWorkflowSignature;
import com.cydevia.alm.shared.api.model.document.DocumentWorkflowSignaturesField;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.user.User;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.LazyWrappingIterable;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.signatures.IDocumentWorkflowSignature;
import com.cydevia.platform.persistence.IEnumOption;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyDocumentWorkflowSignaturesField extends ProxyWorkflowSignaturesField<DocumentWorkflowSignature> implements DocumentWorkflowSignaturesField {

    @NotNull
    private final IModule module;

    public ProxyDocumentWorkflowSignaturesField(@NotNull String id, @NotNull IModule module, @NotNull InternalReadOnlyTransaction transaction) {
        super(id, module, transaction);
        this.module = module;
    }

    @NotNull
    @Override
    public IterableWithSize<User> documentSigners() {
        // Signers come from the signatures manager and become API users through the transaction's
        // user lookup as each one is reached.
        StrictList<IUser> items = new StrictListImpl<>(module.getWorkflowSignaturesManager().getDocumentSigners());
        return new LazyWrappingIterable<IUser, User>(items) {
            @NotNull
            @Override
            protected User wrap(@NotNull IUser user) {
                return transaction.users().getBy().oldApiObject(user);
            }
        };
    }

    @NotNull
    @Override
    public IterableWithSize<DocumentWorkflowSignature> sortedWorkflowSignatures() {
        // The ordering comes from the manager; this method does no sorting of its own.
        StrictList<IDocumentWorkflowSignature> items = new StrictListImpl<>(module.getWorkflowSignaturesManager().getSortedWorkflowSignatures());
        return new LazyWrappingIterable<IDocumentWorkflowSignature, DocumentWorkflowSignature>(items) {
            @NotNull
            @Override
            protected DocumentWorkflowSignature wrap(@NotNull IDocumentWorkflowSignature element) {
                return new ProxyDocumentWorkflowSignature(element, module, transaction, verdictEnumeration());
            }
        };
    }

    @Nullable
    @Override
    public DocumentWorkflowSignature workflowSignature(@NotNull EnumOption targetStatus) {
        // The target option's id is matched against the module's status field. The manager is
        // asked only if that lookup yields a status option. Any other result, including null,
        // fails the instanceof test and leads to a null return.
        IEnumOption targetStatusEnum = module.getEnumerationOptionForField("status", targetStatus.id());
        IDocumentWorkflowSignature workflowSignature = null;
        if(targetStatusEnum instanceof IStatusOpt){
            workflowSignature = module.getWorkflowSignaturesManager().getWorkflowSignature((IStatusOpt) targetStatusEnum);
        }
        // Null is also returned when the manager has no signature for the status, rather than an
        // empty wrapper.
        return workflowSignature == null ? null : new ProxyDocumentWorkflowSignature(workflowSignature, module, transaction, verdictEnumeration());
    }

    @SuppressWarnings("unchecked")
    @NotNull
    @Override
    protected IterableWithSize<DocumentWorkflowSignature> getIterable() {
        // Only the raw Iterable type is checked at this cast. Element types are not checked, so a
        // stored value holding other elements would fail later, when such an element is wrapped.
        StrictList<IDocumentWorkflowSignature> items = new StrictListImpl<>((Iterable<IDocumentWorkflowSignature>) object.getValue(id));
        return new LazyWrappingIterable<IDocumentWorkflowSignature, DocumentWorkflowSignature>(items) {
            @NotNull
            @Override
            protected DocumentWorkflowSignature wrap(@NotNull IDocumentWorkflowSignature element) {
                return new ProxyDocumentWorkflowSignature(element, module, transaction, verdictEnumeration());
            }
        };
    }
}
