/*
 * Holds the data for one signature on a workflow transition, identified by the workflow signature
 * URI. It carries the target status, the workflow action id and label, and an optional verdict
 * with the signer role. The item's icon is derived from the verdict: the public constructor and
 * setVerdict both end by calling updateIcon. As long as verdict changes go through setVerdict, the
 * icon matches the current verdict.
 */
package com.cydevia.alm.shared.api.model.signatures.internal;

import com.cydevia.alm.shared.widget.item.SharedItemImpl;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SharedSignatureData extends SharedItemImpl {
    /**
     * A fixed serialVersionUID keeps Java serialization from deriving one from the class shape.
     */
    private static final long serialVersionUID = -4488094058733864576L;

    private SharedItemImplWithId targetStatus;
    private @Nullable String workflowActionId;
    private @Nullable String workflowActionLabel;
    /**
     * Stays null until setVerdict passes one. A null verdict gives the fallback
     * signature-comment.png icon.
     */
    private @Nullable SharedItemImplWithId verdict;
    /**
     * @see com.cydevia.alm.shared.api.model.signatures.internal.SharedSignature#signerRole
     */
    private @Nullable String signerRole;

    /**
     * URI of the workflow signature this data belongs to. The public constructor expects it
     * non-null.
     */
    private String workflowSignatureURI;

    /**
     * Private no-argument constructor. It sets no fields and does not call updateIcon, so no icon
     * is computed.
     */
    @SuppressWarnings("unused")
    private SharedSignatureData() {}

    public SharedSignatureData(
            @NotNull String workflowSignatureURI,
            @NotNull SharedItemImplWithId targetStatus,
            @Nullable String workflowActionId,
            @Nullable String workflowActionLabel) {
        this.workflowSignatureURI = workflowSignatureURI;
        this.targetStatus = targetStatus;
        this.workflowActionId = workflowActionId;
        this.workflowActionLabel = workflowActionLabel;
        // verdict is still null at this point, so a freshly built object carries the
        // signature-comment.png icon.
        updateIcon();
    }

    /**
     * Replaces verdict and signer role together, then recomputes the icon. Passing a null verdict
     * resets the icon to the fallback image.
     */
    public void setVerdict(
            @Nullable SharedItemImplWithId verdict,
            @Nullable String signerRole) {
        this.verdict = verdict;
        this.signerRole = signerRole;
        updateIcon();
    }

    public @NotNull String getWorkflowSignatureURI() {
        return workflowSignatureURI;
    }

    public @NotNull SharedItemImplWithId getTargetStatus() {
        return targetStatus;
    }

    public @Nullable String getWorkflowActionId() {
        return workflowActionId;
    }

    public @Nullable String getWorkflowActionLabel() {
        return workflowActionLabel;
    }

    public @Nullable SharedItemImplWithId getVerdict() {
        return verdict;
    }

    public @Nullable String getSignerRole() {
        return signerRole;
    }

    private void updateIcon() {
        // setIcon comes from the superclass. The path is rebuilt from the verdict on each call
        // instead of being cached.
        setIcon(getImageUrl(verdict));
    }

    /**
     * Only the ids declined, invited and signed get their own image; null or any other id falls
     * back to signature-comment.png. For example, a verdict with id "signed" gives
     * /cydevia/ria/images/sidebars/signatures/verdict-comment-signed.png.
     */
    private static @NotNull String getImageUrl(@Nullable SharedItemImplWithId verdict) {
        String image = "signature-comment.png";
        if (verdict != null) {
            // Switching on a String throws NullPointerException when getId() returns null, so a
            // verdict passed in must carry an id.
            switch (verdict.getId()) {
                case "declined":
                    image = "verdict-comment-declined.png";
                    break;
                case "invited":
                    image = "verdict-comment-invited.png";
                    break;
                case "signed":
                    image = "verdict-comment-signed.png";
                    break;
                default:
                    break;
            }
        }

        // The three verdict images and the fallback all share this directory prefix.
        return "/cydevia/ria/images/sidebars/signatures/" + image;
    }
}
