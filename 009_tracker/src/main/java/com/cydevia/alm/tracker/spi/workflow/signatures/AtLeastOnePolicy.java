package com.cydevia.alm.tracker.spi.workflow.signatures;

import com.cydevia.alm.tracker.model.IWorkflowObject;
import com.cydevia.alm.tracker.model.signatures.ISignature;
import com.cydevia.alm.tracker.model.signatures.ISignatureStateOpt;
import com.cydevia.alm.tracker.model.signatures.ISignatureVerdictOpt;
import com.cydevia.alm.tracker.workflow.IArguments;
import com.cydevia.alm.tracker.workflow.ICallContext;
import com.cydevia.alm.tracker.workflow.ISignaturePolicy;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IEnumeration;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <code>atLeastOne</code> signature policy implementation.
 * <ul>
 * <li>
 *     Workflow cannot proceed when any signer declines
 *     the signature review.
 * </li>
 * <li>
 *     Workflow cannot proceed if there is no signed signature.
 * </li>
 * <li>Otherwise workflow can proceed.</li>
 * </ul>
 */
public class AtLeastOnePolicy implements ISignaturePolicy<IWorkflowObject> {
    /**
     * Returns the actual state of a object's signature process.
     *
     * @param context    {@link ICallContext} containing the {@link IWorkflowObject} for which the signature state is to be acquired.
     * @param signatures {@link List} of {@link ISignature ISignatures} valid for the context object.
     * @param arguments  {@link IArguments} containing arguments from the workflow configuration.
     * @return the corresponding signature state
     */
    @Override
    @NotNull
    public ISignatureStateOpt getSignatureState(@NotNull final ICallContext<IWorkflowObject> context,
                                                @NotNull final List<ISignature> signatures,
                                                @NotNull final IArguments arguments) {
        // The state options come from the target's project enumeration, as in the all policy.
        final IEnumeration<ISignatureStateOpt> stateEnum = context.getTarget().getProject().getSignatureStateEnum();

        // The process starts as pending and only a signed verdict clears it, so an empty list
        // stays pending.
        boolean stillPending = true;

        // A declined verdict returns at once, even when another signature was already signed
        // earlier in the list.
        for (final ISignature signature : signatures) {
            final ISignatureVerdictOpt verdict = signature.getVerdict();
            // A missing verdict is skipped, and invited or other ids do not block readiness once
            // any signature is signed.
            if (verdict == null) {
                continue;
            }

            final String verdictId = verdict.getId();
            if ("declined".equals(verdictId)) {
                return stateEnum.wrapOption("declined");
            }

            if ("signed".equals(verdictId)) {
                stillPending = false;
            }
        }

        // For example, verdicts [invited, signed] give ready, [invited] gives pending, and
        // [signed, declined] gives declined.
        return stateEnum.wrapOption(stillPending ? "pending" : "ready");
    }

    /**
     * Returns a message corresponding to the <code>finalState</code>.
     *
     * @param finalState {@link ISignatureStateOpt corresponding signature state}.
     * @return the message or <code>null</code> for any other state
     */
    @Override
    @Nullable
    public String getStateMessage(@NotNull final ISignatureStateOpt finalState) {
        // These cases must match the ids produced by getSignatureState, and unknown ids yield
        // null.
        switch (finalState.getId()) {
            case "pending":
                return Localization.getString("core.workflow.component.signaturePolicy.atLeastOne.pending.message");
            case "ready":
                return Localization.getString("core.workflow.component.signaturePolicy.atLeastOne.ready.message");
            case "declined":
                return Localization.getString("core.workflow.signaturePolicy.userDeclined.message");
            default:
                return null;
        }
    }
}
