package com.cydevia.alm.tracker.workflow;

import com.cydevia.alm.tracker.model.IWorkflowObject;

import org.jetbrains.annotations.NotNull;

/**
 * This is a workflow condition that is checked before an action becomes available.
 */
public interface ICondition<T extends IWorkflowObject> {
    /*
     * If you want to provide error message on failing condition, use
     * {@link IWorkflowCondition#passesConditionWithFailureMessage}
     *
     * @param arguments two positional arguments:
     *   first - field name
     *   second - field value, if empty, means check whether field is empty (see passesCondition impls)
     */
    @Deprecated
    boolean passesCondition(@NotNull ICallContext<T> context, @NotNull IArguments arguments);

}
