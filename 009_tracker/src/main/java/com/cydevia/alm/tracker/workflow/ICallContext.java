package com.cydevia.alm.tracker.workflow;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.IWorkflowObject;
import com.cydevia.platform.persistence.model.IPObject;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * This is the context handed to conditions, functions, validators and signature policies for one
 * workflow object.
 */
public interface ICallContext<T extends IWorkflowObject> {
    @NotNull
    ITrackerService getTrackerService();

    /**
     * The target is the workflow object being evaluated, and policies use it to reach the project.
     */
    @NotNull
    T getTarget();

    /**
     * This is kept only for older callers, which expect a work item.
     */
    @NotNull
    @Deprecated
    IWorkItem getWorkItem(); // compatibility method

    /**
     * Returns the id of the action which is being performed or has already been performed.
     * To be used in workflow script actions and validators,
     * may return an empty string otherwise (e.g. in conditions).
     *
     * @return action id or empty string
     */
    @NotNull
    String getActionId();

    /**
     * Returns the id of the initial status if the action which is being
     * performed or has already been performed.
     * To be used in workflow script actions and validators,
     * may return an empty string otherwise.
     *
     * @return If the corresponding action is unavailable or has no source states,
     * empty string  is returned. Otherwise the id of the first (initial) state
     * of the source states of the current action is returned.
     */
    @NotNull
    String getTargetStatusId();

    /**
     * These are the objects changed during the current action.
     */
    @NotNull
    Collection<IPObject> getModifiedObjects();

    /**
     * Objects should go through this call before they are changed, and the returned instance is
     * the one to modify.
     */
    @NotNull
    <S extends IPObject> S prepareObjectForModification(@NotNull S object);
}
