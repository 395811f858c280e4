/*
 * Wraps a document workflow signature for the API. It adds a document-specific field set to what
 * the general signature wrapper provides and can hand back the underlying signature with its
 * document type.
 */
package com.cydevia.alm.server.api.model.document;

import com.cydevia.alm.server.api.model.signatures.ProxyWorkflowSignature;
import com.cydevia.alm.shared.api.model.document.DocumentWorkflowSignature;
import com.cydevia.alm.shared.api.model.document.DocumentWorkflowSignatureFields;
import com.cydevia.alm.shared.api.model.eo.Enumeration;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.signatures.IDocumentWorkflowSignature;

import org.jetbrains.annotations.NotNull;

public class ProxyDocumentWorkflowSignature extends ProxyWorkflowSignature implements DocumentWorkflowSignature {

    @NotNull
    private final DocumentWorkflowSignatureFields fields;
    @NotNull
    private final IDocumentWorkflowSignature workflowSignature;

    public ProxyDocumentWorkflowSignature(@NotNull IDocumentWorkflowSignature workflowSignature,
                                          @NotNull IModule module,
                                          @NotNull InternalReadOnlyTransaction transaction,
                                          @NotNull Enumeration verdictEnumeration) {
        super(workflowSignature, module, transaction, verdictEnumeration);
        // The field set is built once per wrapper and returned on every fields() call. It gets the
        // module and transaction so its own fields can reach other signatures of the same
        // document.
        fields = new ProxyDocumentWorkflowSignatureFields(module, workflowSignature, transaction);
        this.workflowSignature = workflowSignature;
    }

    @NotNull
    @Override
    public DocumentWorkflowSignatureFields fields() {
        return fields;
    }

    /**
     * Returns the signature through this class's own field, which keeps its document-specific
     * type.
     */
    @NotNull
    @Override
    public IDocumentWorkflowSignature getOldApi() {
        return workflowSignature;
    }
}
