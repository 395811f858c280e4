/*
 * Carries one workflow signature as plain data: its URI, target status, state, label and list of
 * SharedSignature entries. It also holds an optional transition revision and time and an optional
 * branched document reference. The two setters return this, so they can be chained right after
 * construction. isOpen derives openness from whether a transition revision is set.
 */
package com.cydevia.alm.shared.api.model.signatures.internal;

import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.widget.item.SharedItemImpl;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SharedWorkflowSignature extends SharedItemImpl {

    private String uri;
    private SharedItemImplWithId targetStatus;
    private  WorkflowSignatureState signatureState;

    private @Nullable String transitionRevision;
    private @Nullable Date transitionTime;
    /**
     * The list reference is stored as passed, so later changes to the caller's list show through
     * getSignatures.
     */
    private List<SharedSignature> signatures;

    private @Nullable DocumentReference branchedReference;

    /**
     * Private no-argument constructor. It leaves every field null, and isOpen then reports true.
     */
    @SuppressWarnings("unused")
    private SharedWorkflowSignature() {}

    public SharedWorkflowSignature(
            @NotNull String uri,
            @NotNull SharedItemImplWithId targetStatus,
            @NotNull WorkflowSignatureState signatureState,
            @NotNull String label,
            @NotNull List<SharedSignature> signatures) {
        // The label goes to the SharedItemImpl constructor rather than to a field of this class.
        super(label);
        this.uri = uri;
        this.targetStatus = targetStatus;
        this.signatureState = signatureState;
        this.signatures = signatures;
    }

    /**
     * Null clears the branched reference. The return of this lets it chain with setTransition.
     */
    public @NotNull SharedWorkflowSignature setBranchedReference(@Nullable DocumentReference branchedReference) {
        this.branchedReference = branchedReference;
        return this;
    }

    /**
     * Sets revision and time as a pair. isOpen checks only the revision, so passing a time with a
     * null revision still leaves the signature open.
     */
    public @NotNull SharedWorkflowSignature setTransition(
            @Nullable String transitionRevision,
            @Nullable Date transitionTime) {
        this.transitionRevision = transitionRevision;
        this.transitionTime = transitionTime;
        return this;
    }

    public @NotNull String getUri() {
        return uri;
    }

    /**
     * Open means no transition revision yet. For example, after setTransition(null, someDate) this
     * still returns true, while any non-null revision makes it false.
     */
    public boolean isOpen() {
        return transitionRevision == null;
    }

    public @NotNull SharedItemImplWithId getTargetStatus() {
        return targetStatus;
    }

    public @NotNull WorkflowSignatureState getSignatureState() {
        return signatureState;
    }

    public @Nullable String getTransitionRevision() {
        return transitionRevision;
    }

    public @Nullable Date getTransitionTime() {
        return transitionTime;
    }

    public @NotNull List<SharedSignature> getSignatures() {
        return signatures;
    }

    public @Nullable DocumentReference getBranchedReference() {
        return branchedReference;
    }

}
