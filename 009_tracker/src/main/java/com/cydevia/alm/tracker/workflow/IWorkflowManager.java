package com.cydevia.alm.tracker.workflow;

import com.cydevia.alm.tracker.model.IWorkflowAction;
import com.cydevia.alm.tracker.model.IWorkflowObject;
import com.cydevia.alm.tracker.model.signatures.ISignature;
import com.cydevia.alm.tracker.model.signatures.ISignatureStateOpt;
import com.cydevia.alm.tracker.workflow.config.IWorkflowConfig;
import com.cydevia.alm.tracker.workflow.config.VerificationException;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is the entry point for evaluating and running workflows on workflow objects.
 */
public interface IWorkflowManager {
    /**
     * These are the actions whose conditions pass for the object's current state.
     */
    @NotNull
    IWorkflowAction[] getAvailableActions(@NotNull IWorkflowObject workflowObject);

    /**
     * Returns a map of not available actions and corresponding failure messages to show to user explaining
     * why the action is not available.
     *
     * @param workflowObject workflow object for which to check the actions
     * @return map from actions not available to messages why a particular action is not available
     */
    @NotNull
    Map<IWorkflowAction, String> getUnavailableActions(@NotNull IWorkflowObject workflowObject);

    /**
     * Returns null when the workflow defines no initial action for this object.
     */
    @Nullable
    IWorkflowAction getInitialAction(@NotNull IWorkflowObject workflowObject);

    /**
     * Validators run during save, as described for IValidator.
     */
    void handleSave(@NotNull IWorkflowObject workflowObject);

    /**
     * The action index refers to a position among the actions, and the result lists the objects
     * that were modified.
     */
    @NotNull
    IPObjectList performAction(@NotNull IWorkflowObject workflowObject, int actionIndex);

    void resetWorkflow(@NotNull IWorkflowObject workflowObject);

    @NotNull
    IContributionsManager getContributionsManager();

    @Nullable
    IWorkflowConfig getWorkflowConfig(@NotNull IWorkflowObject workflowObject);

    /**
     * The project id may be null, in which case the lookup uses only the context.
     */
    @Nullable
    IWorkflowConfig getWorkflowConfig(@NotNull String workflowId, @Nullable String projectId, @NotNull IContextId context);

    /**
     * Parsing errors in the stored definition surface as VerificationException.
     */
    @Nullable
    IWorkflowConfig readWorkflowConfig(@NotNull String workflowId, @Nullable String projectId, @NotNull IContextId context) throws VerificationException;

    /**
     * The new config is checked before storing, and a failing check throws VerificationException.
     */
    void updateWorkflowConfig(@NotNull IWorkflowConfig workflowNew, @Nullable String projectId, @NotNull IContextId context) throws VerificationException;

    /**
     * Returns null when the stream yields no config, and invalid content throws
     * VerificationException.
     */
    @Nullable
    IWorkflowConfig parseWorkflowConfig(@NotNull InputStream workflowStream) throws VerificationException;

    /**
     * Use the overload that takes a workflow id instead.
     */
    @Deprecated
    @Nullable
    IWorkflowConfig readWorkflowConfig(@Nullable String projectId, @NotNull IContextId context) throws VerificationException;

    /**
     * Computes the next state of signature process.
     *
     * @param workflowObject {@link IWorkflowObject} on which the signature process is to be computed.
     * @param functionName   {@link String Name} of the signature policy to be used in computation - specified in the
     *                       {@link IWorkflowAction WorkflowAction} configuration.
     * @param signatures     {@link List} of {@link ISignature ISignatures} valid for the specified
     *                       {@link IWorkflowObject WorkflowObject}.
     * @return the computed signature state
     */
    @NotNull
    ISignatureStateOpt calculateSignatureState(@NotNull IWorkflowObject workflowObject, @NotNull String functionName, @NotNull List<ISignature> signatures);

    /**
     * Computes the signature process message describing the computed state.
     *
     * @param workflowObject {@link IWorkflowObject} on which the signature process is to be computed.
     * @param functionName   {@link String Name} of the signature policy to be used in computation - specified in the
     *                       {@link IWorkflowAction WorkflowAction} configuration.
     * @param computedState  {@link ISignatureStateOpt State} computed from the signature process.
     * @return the computed signature message
     */
    @Nullable
    String getSignatureStateMessage(@NotNull IWorkflowObject workflowObject, @NotNull String functionName, @NotNull ISignatureStateOpt computedState);
}
