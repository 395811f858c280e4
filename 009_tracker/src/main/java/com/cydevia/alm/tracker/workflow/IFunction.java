package com.cydevia.alm.tracker.workflow;

import com.cydevia.alm.tracker.model.IWorkflowObject;

import org.jetbrains.annotations.NotNull;

/*
 * @param arguments positional arguments:
 *   first - field name
 *   other - values separated by comma
 */
public interface IFunction<T extends IWorkflowObject> {
    /**
     * A function runs as part of an action and changes the target through the context.
     */
    void execute(@NotNull ICallContext<T> context, @NotNull IArguments arguments);
}
