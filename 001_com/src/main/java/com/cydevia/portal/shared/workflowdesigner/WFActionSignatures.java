/*
 * Holds an action's signature settings: an on/off switch, an optional signature policy operation
 * and an optional auto-signature. buildXML writes a signatures element only when the switch is on.
 * Inside it go the policy, as a signature-policy child, and then the auto-signature's own element.
 */
package com.cydevia.portal.shared.workflowdesigner;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.shared.xmlbuilder.XMLBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Container for all action signature related data.
 */
public class WFActionSignatures implements IsSerializable {
    private boolean signaturesEnabled;
    private WFOperationInfo signaturePolicy;
    private WFAutoSignature autoSignature;

    public void setSignaturesEnabled(final boolean signaturesEnabled) {
        this.signaturesEnabled = signaturesEnabled;
    }

    public boolean areSignaturesEnabled() {
        return signaturesEnabled;
    }

    public void setAutoSignature(final @NotNull WFAutoSignature autoSignature) {
        this.autoSignature = autoSignature;
    }

    public void setSignaturePolicy(final @Nullable WFOperationInfo signaturePolicy) {
        this.signaturePolicy = signaturePolicy;
    }

    public WFOperationInfo getSignaturePolicy() {
        return signaturePolicy;
    }

    public void buildXML(final XMLBuilder builder) {
        // When the switch is off, the policy and the auto-signature are kept but not written, so
        // turning signatures back on brings them back into the output.
        if (!signaturesEnabled) {
            return;
        }
        builder.addBelow("signatures");
        // Each child is optional, so an enabled container with neither child still writes an empty
        // signatures element.
        if (signaturePolicy != null) {
            signaturePolicy.buildXML(builder, "signature-policy");
        }
        if (autoSignature != null) {
            autoSignature.buildXML(builder);
        }
        builder.upOneLevel();
    }

    /**
     * @return never <code>null</code>
     */
    public @NotNull WFAutoSignature getAutoSignature() {
        // Created lazily on first read, so a caller can configure the returned object in place and
        // it stays part of this container.
        if (autoSignature == null) {
            autoSignature = new WFAutoSignature();
        }
        return autoSignature;
    }
}
