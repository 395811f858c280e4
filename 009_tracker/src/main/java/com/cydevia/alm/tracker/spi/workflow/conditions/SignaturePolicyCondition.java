/*
 * Hands the transition decision to the injected ISignaturePolicy. It resolves the target status
 * option, gets the object's workflow signature for that status, and passes its signatures, or an
 * empty list when none exists, to the policy together with the arguments. The transition passes
 * only when the returned state allows it; otherwise a generic localized message is returned.
 */
package com.cydevia.alm.tracker.spi.workflow.conditions;

import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.IWorkflowObject;
import com.cydevia.alm.tracker.model.signatures.ISignature;
import com.cydevia.alm.tracker.model.signatures.ISignatureStateOpt;
import com.cydevia.alm.tracker.model.signatures.IWorkflowSignature;
import com.cydevia.alm.tracker.workflow.IArguments;
import com.cydevia.alm.tracker.workflow.ICallContext;
import com.cydevia.alm.tracker.workflow.ISignaturePolicy;
import com.cydevia.platform.i18n.Localization;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SignaturePolicyCondition extends AbstractWorkflowCondition<IWorkflowObject> {

  @NotNull
  private final ISignaturePolicy policy;

  public SignaturePolicyCondition(@NotNull ISignaturePolicy policy) {
    this.policy = policy;
  }

  @Nullable
  @Override
  public String passesConditionWithFailureMessage(@NotNull ICallContext<IWorkflowObject> context,
      @NotNull IArguments arguments) {
    IWorkflowObject wfObject = context.getTarget();
    // The target status ID is resolved through the "status" field's enumeration and cast to
    // IStatusOpt before it is used as the lookup key.
    IStatusOpt targetStatus = (IStatusOpt) wfObject.getEnumerationOptionForField("status", context.getTargetStatusId());
    IWorkflowSignature signatureContext = wfObject.getWorkflowSignaturesManager().getWorkflowSignature(targetStatus);

    // An empty default means the policy always gets a list, even when no signature record exists
    // for the target status.
    List<ISignature> signatures = Collections.emptyList();
    if (signatureContext != null) {
      signatures = signatureContext.getSignatures();
    }
    ISignatureStateOpt signatureState = policy.getSignatureState(context, signatures, arguments);
    if (signatureState.canPerformTransition()) {
      return null;
    }

    // The message is the same whatever state the policy returned.
    return Localization.getString("workflow.condition.signaturePolicyCondition.failed");
  }
}
