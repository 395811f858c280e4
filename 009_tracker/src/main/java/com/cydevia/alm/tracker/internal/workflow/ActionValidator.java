/*
 * Pairs a validator with its configured arguments; validate passes both along with the call
 * context and returns the validator's result, which may be null.
 */
package com.cydevia.alm.tracker.internal.workflow;

import com.cydevia.alm.tracker.workflow.IArguments;
import com.cydevia.alm.tracker.workflow.ICallContext;
import com.cydevia.alm.tracker.workflow.IValidator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActionValidator {

    @NotNull
    private final IValidator validator;

    @NotNull
    private final IArguments arguments;

    ActionValidator(@NotNull IValidator validator, @NotNull IArguments arguments) {
        this.validator = validator;
        this.arguments = arguments;
    }

    @Nullable
    String validate(@NotNull ICallContext context) {
        return validator.validate(context, arguments);
    }
}
