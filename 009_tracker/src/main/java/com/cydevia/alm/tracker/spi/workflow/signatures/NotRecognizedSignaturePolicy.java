package com.cydevia.alm.tracker.spi.workflow.signatures;

import com.cydevia.alm.tracker.model.IWorkflowObject;
import com.cydevia.alm.tracker.model.signatures.ISignature;
import com.cydevia.alm.tracker.model.signatures.ISignatureStateOpt;
import com.cydevia.alm.tracker.workflow.IArguments;
import com.cydevia.alm.tracker.workflow.ICallContext;
import com.cydevia.alm.tracker.workflow.ISignaturePolicy;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IEnumeration;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <code>unrecognized</code> signature policy implementation.
 * <br/>
 * Always reports the declined state, so the signature process cannot proceed.
 */
public class NotRecognizedSignaturePolicy implements ISignaturePolicy<IWorkflowObject> {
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
        // The signatures and arguments are ignored here. Every call returns the declined option,
        // so any action that depends on this policy stays blocked.
        final IEnumeration<ISignatureStateOpt> stateEnum = context.getTarget().getProject().getSignatureStateEnum();
        // The declined id has to exist in the project's signature state enumeration for the wrap
        // to produce a usable option.
        return stateEnum.wrapOption("declined");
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
        // Only declined has a message, since that is the only state this policy ever produces. The
        // id is assumed non-null here.
        if (finalState.getId().equals("declined")) {
            return Localization.getString("core.workflow.unrecognizedSignaturePolicy.message");
        }
        return null;
    }
}
