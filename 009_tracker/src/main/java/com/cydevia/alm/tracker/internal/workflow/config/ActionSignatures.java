/*
 * Holds an action's signature settings: whether signatures are enabled, the auto-signature
 * settings and an optional signature policy operation. A null auto-signature is replaced with a
 * disabled one that has no signer role, so the auto-signature getter never returns null. The
 * policy may stay null.
 */
package com.cydevia.alm.tracker.internal.workflow.config;

import com.cydevia.alm.tracker.workflow.config.IActionSignaturesConfiguration;
import com.cydevia.alm.tracker.workflow.config.IOperation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActionSignatures implements IActionSignaturesConfiguration {

    /**
     * Plain value holder: an enabled flag and an optional signer role.
     */
    public static class AutoSignature implements IActionSignaturesConfiguration.IAutoSignatureConfiguration {
        private final boolean enabled;
        @Nullable
        private final String signerRole;

        public AutoSignature(boolean enabled, @Nullable String signerRole) {
            this.enabled = enabled;
            this.signerRole = signerRole;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Nullable
        @Override
        public String getSignerRole() {
            return signerRole;
        }
    }

    private final boolean enabled;
    @NotNull
    private final IActionSignaturesConfiguration.IAutoSignatureConfiguration autoSignature;

    @Nullable
    private final IOperation policy;


    public ActionSignatures(boolean enabled,
                            @Nullable IActionSignaturesConfiguration.IAutoSignatureConfiguration autoSignature,
                            @Nullable IOperation policy) {
        this.enabled = enabled;
        // This default lets callers such as WorkflowActionImpl.isAddingSignature chain
        // getAutoSignatureConfiguration().isEnabled() with no null check.
        this.autoSignature = autoSignature != null ? autoSignature : new AutoSignature(false, null);
        this.policy = policy;
    }

    @Override
    public boolean areSignaturesEnabled() {
        return enabled;
    }

    @Nullable
    @Override
    public IOperation getSignaturePolicy() {
        // Null means no policy, and Action.verifySignaturePolicy then skips the check.
        return policy;
    }

    @NotNull
    @Override
    public IActionSignaturesConfiguration.IAutoSignatureConfiguration getAutoSignatureConfiguration() {
        return autoSignature;
    }
}
