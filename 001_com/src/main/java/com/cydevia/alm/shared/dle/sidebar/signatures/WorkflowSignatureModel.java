/*
 * Holds the client-side state of one signature context of a document: its target status, optional
 * workflow transition, revision data and signatures. Each signature is wrapped in a
 * SignatureModel, and the list is kept sorted by signer label. initialize copies everything from a
 * SharedWorkflowSignature and must run before the other methods, because the fields are set only
 * there. The signature state is cached: forgetPolicyVerdict clears it, and the next
 * getSignatureState asks the server through a WorkflowSignatureVerdict and stores the reply. Edits
 * made through the signature models are detected by isChanged and gathered by createSaveRequest
 * into one composite save request.
 */
package com.cydevia.alm.shared.dle.sidebar.signatures;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.signatures.internal.SharedSignature;
import com.cydevia.alm.shared.api.model.signatures.internal.SharedWorkflowSignature;
import com.cydevia.alm.shared.api.model.signatures.internal.WorkflowSignatureState;
import com.cydevia.alm.shared.api.model.workflow.internal.SharedWorkflowTransition;
import com.cydevia.alm.shared.dle.persist.DleSubSaveRequest;
import com.cydevia.alm.shared.dle.sidebar.document.CompositeDleSubSaveRequest;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.shared.ICallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkflowSignatureModel implements IsSerializable, Serializable {

    private DleSignaturesModel model;
    private String uri;
    private SharedItemImplWithId targetStatus;
    private @Nullable SharedWorkflowTransition transition;
    private @Nullable String transitionRevision;
    private @Nullable Date transitionTime;
    private String actualDocumentRevision;
    /**
     * Copied from the managed object's state at initialization; it is not updated when the cached
     * state is later replaced.
     */
    private boolean active;
    private String label;
    
    /**
     * Cached state; null means the next getSignatureState fetches it from the server.
     */
    private @Nullable WorkflowSignatureState signatureState = null;
    /**
     * Kept sorted by signer label, ignoring case, after initialize and after each addition in
     * getOrAddSignature.
     */
    private @NotNull List<SignatureModel> signatures = new ArrayList<>();
    private @Nullable DocumentReference branchedReference; 

    public void initialize(@NotNull DleSignaturesModel model, 
                           @NotNull SharedWorkflowSignature managedObject, 
                           @Nullable SharedWorkflowTransition transition, 
                           @NotNull String actualDocumentRevision,
                           @NotNull String label) {
        this.model = model;
        this.uri = managedObject.getUri();
        this.active = managedObject.getSignatureState().isActive();
        this.targetStatus = managedObject.getTargetStatus();
        this.transitionRevision = managedObject.getTransitionRevision();
        this.transitionTime = managedObject.getTransitionTime();
        this.branchedReference = managedObject.getBranchedReference();
        this.transition = transition;
        this.actualDocumentRevision = actualDocumentRevision;
        this.label = label;
        
        // Signatures are appended to the existing list and sorted once at the end.
        for (SharedSignature signature : managedObject.getSignatures()) {
            signatures.add(new SignatureModel(this, signature));
        }
        sortSignatures();
        // Storing the state from the managed object lets the first getSignatureState answer
        // without a server call.
        this.signatureState = managedObject.getSignatureState();

    }

    private void sortSignatures() {
        Collections.sort(signatures, new Comparator<SignatureModel>() {
            @Override
            public int compare(SignatureModel s1, SignatureModel s2) {
                return s1.getSignedBy().getLabel().compareToIgnoreCase(s2.getSignedBy().getLabel());
            }});
    }
    @NotNull
    public String getURI() {
        return uri;
    }

    @NotNull
    public String getActualDocumentRevision() {
        return actualDocumentRevision;
    }

    @NotNull
    public SharedItemImplWithId getTargetStatus() {
        return targetStatus;
    }
    
    @Nullable
    public String getTransitionRevision() {
        return transitionRevision;
    }
    
    @Nullable
    public SharedWorkflowTransition getTransition() {
        return transition;
    }
    
    
    @Nullable
    public Date getTransitionTime() {
        return transitionTime;
    }
    
    
    public @Nullable DocumentReference getBranchedReference() {
        return branchedReference;
    }

    /**
     * Returns whether this signature context is active
     */
    public boolean isActive() {
        return active ;
    }
    
    public boolean isOpen() {
        // set only for closed contexts:
        return transitionRevision == null;
    }

    /**
     * Summons asynchronously the server on next getSignatureState to recalculate verdict
     * Use when you know that signatures or requirement changed 
     */
    public void forgetPolicyVerdict() {
        this.signatureState = null;
    }
    
    /**
     * Passes the signature state to the callback; when it is not known yet,
     * it is computed on the server first.
     * @param context 
     * @param callback 
     */
    public void getSignatureState(@NotNull UiContext context, final ICallback<WorkflowSignatureState> callback) {
        // Cached path: the callback runs synchronously, before this method returns.
        if (signatureState != null) {
            callback.callback(signatureState);
            return;
        }
        
        // The request carries the model's own signature list, not a copy, together with the
        // document reference, the verdict set and the target status id.
        final WorkflowSignatureVerdict contextVerdict = 
            new WorkflowSignatureVerdict(model.getDocumentReference(), 
                                        model.verdicts(), 
                                        getTargetStatus().getId(), 
                                        getSignatures());
        context.service().universalService().initialize(contextVerdict, new RPCCallback<WorkflowSignatureVerdict>() {
            @Override
            public void callback(WorkflowSignatureVerdict reply) {
                // The reply is cached, so later calls take the synchronous path until
                // forgetPolicyVerdict clears it.
                signatureState = reply.getVerdict();
                callback.callback(signatureState);
            }});
    }

    /**
     * Returns the list of current signatures with identical verdict
     */
    @NotNull
    public List<SignatureModel> getSignaturesForVerdict(@NotNull String verdictId) {
        // Returns a new list in the model's sorted order, which callers may reorder freely.
        // Signatures without a verdict never match, because equals with a null argument is false.
        List<SignatureModel> result = new ArrayList<>();
        for (SignatureModel signature : signatures) {
            if (verdictId.equals(signature.getVerdict())) {
                result.add(signature);
            }
        }
        return result;
    }
    
    @Nullable
    public SignatureModel getSignature(@NotNull SharedItemImplWithId signedBy) {
        // Linear search by equals on the signer, returning the first match or null.
        for (SignatureModel signature : signatures) {
            if (signedBy.equals(signature.getSignedBy())) {
                return signature;
            }
        }
        return null; 
    }
    

    @NotNull
    public SignatureModel getOrAddSignature(@NotNull SharedItemImplWithId signedBy) {
        SignatureModel signature = getSignature(signedBy);
        // A new signer is added only once and the list is resorted, so a second call with an equal
        // signer returns the same model.
        if (signature == null) {
            signature = new SignatureModel(this, signedBy);
            signatures.add(signature);
            sortSignatures();
        }
        return signature;
    }
    @NotNull
    public List<SignatureModel> getSignatures() {
        // Returns the live list, so changes to it change this model.
        return signatures;
    }
    
    @Nullable
    public DleSubSaveRequest createSaveRequest() {

        // Each signature appends its own sub-requests; when none are added the result is null
        // rather than an empty composite.
        ArrayList<DleSubSaveRequest> subrequests = new ArrayList<>();
        for (SignatureModel signature : signatures) {
            signature.addSaveRequests(subrequests);
        }
        return !subrequests.isEmpty() ? new CompositeDleSubSaveRequest(subrequests) : null;
        
    }

    public boolean isChanged() {
        // True as soon as one signature reports a change; an empty list gives false.
        for (SignatureModel signature : signatures) {
            if (signature.isChanged()) {
                return true;
            }
        }
        return false;
    }

    public boolean isVerdictSet() {
        // Same rule as isChanged, applied to whether any signature has a verdict set.
        for (SignatureModel signature : signatures) {
            if (signature.isVerdictSet()) {
                return true;
            }
        }
        return false;
    }
    
    @NotNull
    DleSignaturesModel getDleSignaturesModel() {
        return model;
    }

    @NotNull
    public String getLabel() {
        return label;
    }

}
