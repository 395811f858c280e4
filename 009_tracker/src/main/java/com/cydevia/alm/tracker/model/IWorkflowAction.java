package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.subterra.base.data.identification.IContextId;

import org.jetbrains.annotations.NotNull;

/**
 * An action of a workflow as it applies to one object: it moves the object to a target status and
 * may require fields (features), roles and signatures.
 */
public interface IWorkflowAction {

    /**
     * @return the action's id in the workflow configuration.
     */
    @NotNull
    String getNativeActionId();

    /**
     * @return the number by which the action is performed (IWorkflowObject.performAction).
     */
    int getActionId();

    /**
     * The action name is for display. Performing an action uses getActionId, and the configuration
     * uses getNativeActionId.
     */
    @NotNull
    String getActionName();

    /**
     * @return the fields that must be filled before the action.
     */
    @NotNull
    String[] getRequiredFeatures();

    @NotNull
    String[] getSuggestedFeatures();

    /**
     * @return the fields the action clears.
     */
    @NotNull
    String[] getCleanedFeatures();

    @NotNull
    String[] getRequiredRoles();

    /**
     * Checks the roles of the current user only, in the given context.
     */
    boolean hasCurrentUserRequiredRoles(@NotNull IContextId contextId);

    @NotNull
    IEnumOption getTargetStatus();

    boolean isSignatureRequired();

    boolean isAddingSignature();
}
