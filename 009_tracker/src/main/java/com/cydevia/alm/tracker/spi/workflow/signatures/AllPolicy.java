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
 * <code>all</code> signature policy implementation.
 * <ul>
 * <li>
 *     Workflow cannot proceed when any signer declines the signature review.
 * </li>
 * <li>
 *     Workflow has to wait while there are no signatures or any signer is still invited.
 * </li>
 * <li>Otherwise workflow can proceed.</li>
 * </ul>
 */
public class AllPolicy implements ISignaturePolicy<IWorkflowObject> {
    /**
     * Returns the actual state of the object's signature process.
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
        // The state options come from the target's project, so the same ids resolve to that
        // project's own enumeration options.
        final IEnumeration<ISignatureStateOpt> stateEnum = context.getTarget().getProject().getSignatureStateEnum();

        // Pending when there are no signatures at all.
        boolean stillPending = signatures.isEmpty();

        // A declined verdict wins over everything, so the loop returns on the first one found,
        // whatever the signatures after it hold.
        for (final ISignature signature : signatures) {
            final ISignatureVerdictOpt verdict = signature.getVerdict();
            // Signatures with no verdict count neither as pending nor as ready, so a list holding
            // only such entries ends up ready.
            if (verdict == null) {
                continue;
            }

            final String verdictId = verdict.getId();
            if ("declined".equals(verdictId)) {
                return stateEnum.wrapOption("declined");
            }

            // Any other verdict id, including signed, leaves the pending flag unchanged, so one
            // invited signer keeps the whole process pending.
            if ("invited".equals(verdictId)) {
                stillPending = true;
            }
        }

        // For example, verdicts [signed, invited] give pending, [signed, signed] give ready, and
        // an empty list gives pending.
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
        // The ids matched here must be the same strings that getSignatureState wraps, or the state
        // gets no message.
        switch (finalState.getId()) {
            case "pending":
                return Localization.getString("core.workflow.component.signaturePolicy.all.pending.message");
            case "ready":
                return Localization.getString("core.workflow.component.signaturePolicy.all.ready.message");
            case "declined":
                // The declined message key is shared with the other policies rather than being
                // specific to this one.
                return Localization.getString("core.workflow.signaturePolicy.userDeclined.message");
            default:
                return null;
        }
    }
}
