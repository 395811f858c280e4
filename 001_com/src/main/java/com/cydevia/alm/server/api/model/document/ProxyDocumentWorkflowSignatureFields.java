/*
 * Extends the general workflow signature fields with a branchedFrom field and resolves fields by
 * id through the document signature field enum. Each id lookup is delegated to the matching enum
 * constant's get, so an id becomes resolvable only if a constant with that exact name exists.
 */
package com.cydevia.alm.server.api.model.document;

import com.cydevia.alm.server.api.model.fields.UndefinedField;
import com.cydevia.alm.server.api.model.signatures.ProxyWorkflowSignatureFields;
import com.cydevia.alm.shared.api.model.document.DocumentWorkflowSignatureFields;
import com.cydevia.alm.shared.api.model.document.DocumentWorkflowSignatureFieldsEnum;
import com.cydevia.alm.shared.api.model.document.DocumentWorkflowSignaturesField;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.signatures.IWorkflowSignature;

import org.jetbrains.annotations.NotNull;

public class ProxyDocumentWorkflowSignatureFields extends ProxyWorkflowSignatureFields implements DocumentWorkflowSignatureFields {

    @NotNull
    private final ProxyDocumentWorkflowSignaturesField branchedFrom;

    public ProxyDocumentWorkflowSignatureFields(@NotNull IModule module,
                                                @NotNull IWorkflowSignature workflowSignature,
                                                @NotNull InternalReadOnlyTransaction transaction) {
        super(module, workflowSignature, transaction);
        // Created once per field set. Its id is the enum constant's name, the same string get
        // accepts for this field.
        branchedFrom = new ProxyDocumentWorkflowSignaturesField(DocumentWorkflowSignatureFieldsEnum.branchedFrom.name(), module, transaction);
    }

    @SuppressWarnings("unchecked")
    @NotNull
    @Override
    public Field get(@NotNull String id) {
        // valueOf throws IllegalArgumentException for any id that is not an exact, case-sensitive
        // constant name. Such ids return an UndefinedField carrying that id instead of propagating
        // the exception.
        try {
            return DocumentWorkflowSignatureFieldsEnum.valueOf(id).get(this);
        } catch (IllegalArgumentException e) {
            return new UndefinedField(id);
        }
    }

    @NotNull
    @Override
    public DocumentWorkflowSignaturesField branchedFrom() {
        return branchedFrom;
    }
}
