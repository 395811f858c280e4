/*
 * Serializable value holding a workflow signature's state item, an optional message and two flags.
 * The flags say whether the transition can be performed and whether the state is obsolete.
 * isActive classifies the state by its id.
 */
package com.cydevia.alm.shared.api.model.signatures.internal;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements both Java Serializable and GWT's IsSerializable, so it can pass through either
 * serialization path.
 */
public class WorkflowSignatureState implements Serializable, IsSerializable {

    private SharedItemImplWithId state;
    private @Nullable String message;
    private boolean canPerformTransition;
    private boolean obsolete;

    /**
     * Private no-argument constructor. It leaves state null, and isActive would then throw on
     * state.getId().
     */
    @SuppressWarnings("unused")
    private WorkflowSignatureState() {}

    public WorkflowSignatureState(
            @NotNull final SharedItemImplWithId state,
            @Nullable final String message,
            final boolean canPerformTransition,
            final boolean obsolete) {
        this.state = state;
        this.message = message;
        this.canPerformTransition = canPerformTransition;
        this.obsolete = obsolete;
    }

    public @NotNull SharedItemImplWithId getState() {
        return state;
    }

    public @Nullable String getMessage() {
        return message;
    }

    public boolean canPerformTransition() {
        return canPerformTransition;
    }

    public boolean isObsolete() {
        return obsolete;
    }

    /**
     * Only the ids pending, ready and declined count as active. Putting the literal first makes a
     * null id return false instead of throwing. For example, the id signed gives false.
     */
    public boolean isActive() {
        final String stateId = state.getId();
        return "pending".equals(stateId)
                || "ready".equals(stateId)
                || "declined".equals(stateId);
    }
}
