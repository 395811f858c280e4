/*
 * Adapts a legacy workflow signature to the WorkflowSignature API. Closed state and label are read
 * straight from the wrapped object. Fields come from a ProxyWorkflowSignatureFields built once in
 * the constructor. render() creates a renderer that also receives the verdict enumeration supplied
 * by the caller. signature(User) looks up one signer's entry and wraps it in a ProxySignature with
 * the same workflow object and transaction.
 */
package com.cydevia.alm.server.api.model.signatures;

import com.cydevia.alm.shared.api.model.eo.Enumeration;
import com.cydevia.alm.shared.api.model.signatures.Signature;
import com.cydevia.alm.shared.api.model.signatures.WorkflowSignature;
import com.cydevia.alm.shared.api.model.signatures.WorkflowSignatureFields;
import com.cydevia.alm.shared.api.model.signatures.WorkflowSignatureRenderer;
import com.cydevia.alm.shared.api.model.user.User;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.model.IWorkflowObject;
import com.cydevia.alm.tracker.model.signatures.ISignature;
import com.cydevia.alm.tracker.model.signatures.IWorkflowSignature;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyWorkflowSignature implements WorkflowSignature {

    @NotNull
    private final ProxyWorkflowSignatureFields fields;
    @NotNull
    private final IWorkflowSignature workflowSignature;
    @NotNull
    private final IWorkflowObject object;
    @NotNull
    private final InternalReadOnlyTransaction transaction;
    /**
     * Not used for any lookup in this class; it is only forwarded to each renderer built by
     * render().
     */
    @NotNull
    private final Enumeration verdictEnumeration;

    public ProxyWorkflowSignature(@NotNull IWorkflowSignature workflowSignature, @NotNull IWorkflowObject object,
            @NotNull InternalReadOnlyTransaction transaction, @NotNull Enumeration verdictEnumeration) {
        this.workflowSignature = workflowSignature;
        this.object = object;
        this.transaction = transaction;
        this.verdictEnumeration = verdictEnumeration;
        this.fields = new ProxyWorkflowSignatureFields(object, workflowSignature, transaction);
    }

    @Override
    public @NotNull WorkflowSignatureFields fields() {
        return fields;
    }

    @Override
    public @NotNull IWorkflowSignature getOldApi() {
        return workflowSignature;
    }

    @Override
    public @NotNull WorkflowSignatureRenderer render() {
        return new WorkflowSignatureRendererImpl(transaction.context(), this, verdictEnumeration);
    }

    @Override
    public boolean isClosed() {
        return workflowSignature.isClosed();
    }

    @Override
    public @Nullable Signature signature(@NotNull User signer) {
        // The signer is converted back to its legacy user object for the lookup. A null result
        // means that user has no signature here, and null is returned rather than an empty
        // wrapper.
        ISignature signature = workflowSignature.getSignature(signer.getOldApi());
        return signature == null ? null : new ProxySignature(signature, object, transaction);
    }

    @Override
    public @NotNull String label() {
        return workflowSignature.getLabel();
    }
}
