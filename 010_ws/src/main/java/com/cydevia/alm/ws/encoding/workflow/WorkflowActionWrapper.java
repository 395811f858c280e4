package com.cydevia.alm.ws.encoding.workflow;

import com.cydevia.alm.tracker.model.IWorkflowAction;
import com.cydevia.platform.persistence.IEnumOption;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Workflow action as sent over the web service, with the reason it is unavailable (null for an
 * available action).
 */
public class WorkflowActionWrapper {

    /**
     * Read on each getter call, so values reflect the action when read, not when wrapped.
     */
    @NotNull
    private final IWorkflowAction delegate;

    @Nullable
    private final String unavailableMessage;

    public WorkflowActionWrapper(@NotNull IWorkflowAction delegate, @Nullable String unavailableMessage) {
        this.delegate = delegate;
        this.unavailableMessage = unavailableMessage;
    }

    /** The id performWorkflowAction takes. */
    public int getActionId() {
        return delegate.getActionId();
    }

    public String getNativeActionId() {
        return delegate.getNativeActionId();
    }

    public String getActionName() {
        return delegate.getActionName();
    }

    @Nullable
    public String getTargetStatus() {
        // An action with no target status sends null instead of failing. Otherwise only the
        // option's id is sent.
        IEnumOption target = delegate.getTargetStatus();
        return target != null ? target.getId() : null;
    }

    public String[] getRequiredRoles() {
        return delegate.getRequiredRoles();
    }

    public String[] getRequiredFeatures() {
        return delegate.getRequiredFeatures();
    }

    public boolean isSignatureRequired() {
        return delegate.isSignatureRequired();
    }

    /**
     * Null means the action is available; otherwise it holds the reason it is not.
     */
    @Nullable
    public String getUnavailableMessage() {
        return unavailableMessage;
    }
}
