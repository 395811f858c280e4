package com.cydevia.alm.tracker.workflow;

import com.cydevia.alm.tracker.model.IWorkflowObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
 * Validator is function called before Action and during Save.
 *
 * @param arguments positional arguments:
 *   first - field name
 *   other - values separated by comma
 * @return error message if validation fails
 */
public interface IValidator<T extends IWorkflowObject> {
    /**
     * Returning null means the validation passed, and any other value is the error shown to the
     * user.
     */
    @Nullable
    String validate(@NotNull ICallContext<T> context, @NotNull IArguments arguments);
}
