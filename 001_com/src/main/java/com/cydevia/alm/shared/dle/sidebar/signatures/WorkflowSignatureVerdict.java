/*
 * Carries a signature context's document reference, verdict set, target status id and signatures
 * to the server, where initialize turns them into the workflow signature state. initialize is
 * marked GwtIncompatible, so it is excluded from client-side GWT code. The client builds this
 * object, sends it to be initialized, and reads getVerdict from the reply.
 */
package com.cydevia.alm.shared.dle.sidebar.signatures;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.model.signatures.internal.SharedSignature;
import com.cydevia.alm.shared.api.model.signatures.internal.WorkflowSignatureState;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Computes the verdict of a signature context by being instantiated on server to calculate signature state.
 * Before signature state is computed, initialization is needed when executed on server.
 * Call server RPC "initialize" to set signatures, verdicts and documentReference before call getVerdict(...).
 */
public class WorkflowSignatureVerdict implements CanBeInitializedOnServer {
    
    private WorkflowSignatureVerdict() {
    }
    
    public WorkflowSignatureVerdict(@NotNull DocumentReference documentReference, 
                                    @NotNull DleSignaturesModel.Verdicts verdicts, 
                                    @NotNull String targetStatusId, 
                                    @NotNull List<SignatureModel> signatures) {
        this.documentReference = documentReference;
        this.verdicts = verdicts;
        this.targetStatusId = targetStatusId;
        this.signatureModels = signatures;
    }


    private DocumentReference documentReference;
    private DleSignaturesModel.Verdicts verdicts;
    private List<SignatureModel> signatureModels;
    private String targetStatusId;
    /**
     * Null until initialize has run; getVerdict refuses to answer before then.
     */
    private WorkflowSignatureState verdict;
    
    @GwtIncompatible
    @Override
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        List<SharedSignature> signatures = new ArrayList<>(); 
        // Signatures without a verdict id are skipped, and the rest have their verdict item looked
        // up by id. Example: with Ann signed and Bob not yet answered, only Ann's signature is
        // passed to the document.
        for (SignatureModel signatureModel : signatureModels) {
            String verdictId = signatureModel.getVerdict();
            if (verdictId != null) {
                SharedItemImplWithId signatureVerdict = verdicts.forId(verdictId);
                
                signatures.add(new SharedSignature(signatureModel.getSignedBy(),
                                       signatureVerdict,
                                       signatureModel.getVerdictTime(),
                                       signatureModel.getSignerRole()));
            }
        }

        // The document is loaded by reference within the given read-only transaction and asked for
        // the state of the target status, based on the list built above.
        InternalDocument document = (InternalDocument) transaction.documents().getBy().reference(documentReference);
        verdict = document.getWorkflowSignatureState(targetStatusId, signatures);
    }
    
    
    /**
     * Returns after initialization the verdict state from the set user signatures and required roles 
     */
    @NotNull
    public WorkflowSignatureState getVerdict() {
        // Calling this before initialize throws IllegalStateException.
        if (this.verdict == null) {
            throw new IllegalStateException("not initialized yet"); 
        }
        return verdict;
    }
}
