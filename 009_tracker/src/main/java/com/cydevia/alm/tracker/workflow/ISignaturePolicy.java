/*
 * Contract for signature policies: getSignatureState reduces a workflow object's signatures to one
 * state option, and getStateMessage maps that state to a user message, or null when the policy has
 * none.
 */
package com.cydevia.alm.tracker.workflow;

import com.cydevia.alm.tracker.model.IWorkflowObject;
import com.cydevia.alm.tracker.model.signatures.ISignature;
import com.cydevia.alm.tracker.model.signatures.ISignatureStateOpt;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
 * Signature policy decides state of {@link ISignature signature} process.
 */
public interface ISignaturePolicy<T extends IWorkflowObject> {
    @NotNull
    ISignatureStateOpt getSignatureState(@NotNull ICallContext<T> context, @NotNull List<ISignature> signatures, @NotNull IArguments arguments);

    @Nullable
    String getStateMessage(@NotNull ISignatureStateOpt finalState);
}
