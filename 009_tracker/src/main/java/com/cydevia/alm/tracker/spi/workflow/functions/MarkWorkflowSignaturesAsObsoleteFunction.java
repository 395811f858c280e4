/*
 * Marks the target's workflow signatures as obsolete when their signature state id is in the
 * signatureStates argument. If the argument is empty, the state "done" is used instead. Only the
 * signature objects are changed here; the target is not saved by this function.
 */
package com.cydevia.alm.tracker.spi.workflow.functions;

import com.cydevia.alm.tracker.model.IWorkflowObject;
import com.cydevia.alm.tracker.model.signatures.IWorkflowSignature;
import com.cydevia.alm.tracker.workflow.IArguments;
import com.cydevia.alm.tracker.workflow.ICallContext;
import com.cydevia.alm.tracker.workflow.IFunction;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class MarkWorkflowSignaturesAsObsoleteFunction implements IFunction<IWorkflowObject> {

    @NotNull
    private static final String SIGNATURE_STATES = "signatureStates";  //$NON-NLS-1$
    @NotNull
    private static final Collection<String> DEFAULT_SIGNATURE_STATES = Arrays.asList("done"); //$NON-NLS-1$

    @Override
    public void execute(@NotNull ICallContext<IWorkflowObject> context, @NotNull IArguments arguments) {
        Collection<String> signatureStates = arguments.getAsSetOptional(SIGNATURE_STATES);
        // An absent or empty argument falls back to the default, so the configuration cannot
        // select zero states.
        if (signatureStates.isEmpty()) {
            signatureStates = DEFAULT_SIGNATURE_STATES;
        }
        IWorkflowObject target = context.getTarget();
        List<IWorkflowSignature> signatures = target.getWorkflowSignatures();
        for (IWorkflowSignature signature : signatures) {
            // With the default, a signature in state "done" becomes obsolete, and signatures in
            // any other state are left unchanged.
            if (signatureStates.contains(signature.getSignatureState().getId())) {
                signature.setObsolete(true);
            }
        }
    }
}
