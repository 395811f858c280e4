package com.cydevia.alm.tracker.model;

import com.cydevia.alm.projects.model.IUniqueObject;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.signatures.IWorkflowSignature;
import com.cydevia.alm.tracker.model.signatures.IWorkflowSignaturesManager;
import com.cydevia.platform.persistence.model.IPObjectList;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A persistent object that moves through a workflow: it has a type, a status and actions that
 * change the status, and may collect workflow signatures.
 */
public interface IWorkflowObject extends IUniqueObject {

    @NotNull
    ITrackerService getTrackerService();

    ITrackerProject getProject();

    /**
     * Accepts null, which is why getType may return null.
     */
    void setType(@Nullable ITypeOpt newType);

    @Nullable
    ITypeOpt getType();

    @Nullable
    IStatusOpt getStatus();

    /**
     * @return the actions that can be performed now.
     */
    @NotNull
    IWorkflowAction[] getAvailableActions();

    /**
     * @return the actions that can't be performed now, each with the reason.
     */
    @NotNull
    Map<IWorkflowAction, String> getUnavailableActions();

    /**
     * @return the action that brings a new object into the workflow, or null.
     */
    @Nullable
    IWorkflowAction getInitialAction();

    /**
     * Performs the action with the given id.
     * @return the objects that were changed by the action.
     */
    @NotNull
    IPObjectList performAction(int actionId);

    /**
     * Puts the object back at the start of its workflow.
     */
    void resetWorkflow();

    @NotNull
    IWorkflowObjectPermissions can();

    /**
     * T is chosen by the caller and is not checked here. Asking for a type the object doesn't hold
     * fails with ClassCastException only when an element is used.
     */
    @NotNull
    <T extends IWorkflowSignature> List<T> getWorkflowSignatures();

    /**
     * The same unchecked choice of T as getWorkflowSignatures applies to the manager.
     */
    @NotNull
    <T extends IWorkflowSignature> IWorkflowSignaturesManager<T> getWorkflowSignaturesManager();
}
