/*
 * Extends the deprecated boolean condition with a check that returns a nullable failure message
 * for the user.
 */
package com.cydevia.alm.tracker.workflow;

import com.cydevia.alm.tracker.model.IWorkflowObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IWorkflowCondition<T extends IWorkflowObject> extends ICondition<T> {
    @Nullable
    String passesConditionWithFailureMessage(@NotNull ICallContext<T> context, @NotNull IArguments arguments);
}
