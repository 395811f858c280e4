/*
 * Holds the auto-signature switch and an optional signer role, and writes them as an
 * auto-signature element inside the enclosing signatures element.
 */
package com.cydevia.portal.shared.workflowdesigner;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.shared.xmlbuilder.XMLBuilder;
import com.cydevia.reina.web.shared.JSSharedUtil;

import org.jetbrains.annotations.Nullable;

/**
 * Container for all auto-signature related data.
 */
public class WFAutoSignature implements IsSerializable {
    private @Nullable String signerRole;
    private boolean enabled;

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setSignerRole(final @Nullable String signerRole) {
        this.signerRole = signerRole;
    }

    public @Nullable String getSignerRole() {
        return signerRole;
    }

    public void buildXML(final XMLBuilder builder) {
        // When disabled, nothing is written, even if a signer role is set.
        if (!enabled) {
            return;
        }
        builder.addBelow("auto-signature");
        // The signer-role attribute is left out when JSSharedUtil.isEmptyString reports the role
        // empty, leaving a bare auto-signature element.
        if (!JSSharedUtil.isEmptyString(signerRole)) {
            builder.addAttribute("signer-role", signerRole);
        }
        builder.upOneLevel();
    }

    @Override
    public String toString() {
        // A null role with the switch off gives WFAutoSignature[null,false].
        return new StringBuilder().append("WFAutoSignature[").append(signerRole).append(",")
                .append(enabled).append("]").toString();
    }
}
