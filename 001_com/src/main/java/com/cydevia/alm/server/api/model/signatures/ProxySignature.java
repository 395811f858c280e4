/*
 * Wraps a legacy signature object as a Signature for the newer model API, exposing typed fields,
 * an HTML renderer and the wrapped object itself. The constructor builds the fields view once from
 * the signature, its container work-item and the read-only transaction. render() creates a new
 * renderer on each call, using the transaction's context.
 */
package com.cydevia.alm.server.api.model.signatures;

import com.cydevia.alm.shared.api.model.signatures.Signature;
import com.cydevia.alm.shared.api.model.signatures.SignatureFields;
import com.cydevia.alm.shared.api.model.signatures.SignatureRenderer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.model.IWorkflowObject;
import com.cydevia.alm.tracker.model.signatures.ISignature;

import org.jetbrains.annotations.NotNull;

public class ProxySignature implements Signature {

    @NotNull
    private final ProxySignatureFields fields;
    @NotNull
    private final ISignature signature;
    @NotNull
    private final InternalReadOnlyTransaction transaction;

    public ProxySignature(@NotNull ISignature signature, @NotNull IWorkflowObject containerObject, @NotNull InternalReadOnlyTransaction transaction) {
        this.signature = signature;
        this.transaction = transaction;
        // The fields object is created here once, so fields() returns the same instance on every
        // call.
        this.fields = new ProxySignatureFields(signature, containerObject, transaction);
    }

    @Override
    public @NotNull SignatureFields fields() {
        return fields;
    }

    @Override
    public @NotNull SignatureRenderer render() {
        return new SignatureRendererImpl(transaction.context(), this);
    }

    @Override
    public @NotNull ISignature getOldApi() {
        return signature;
    }

}
