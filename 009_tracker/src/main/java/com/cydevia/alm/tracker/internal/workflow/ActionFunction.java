/*
 * Pairs a workflow function with its configured arguments and runs it against a call context,
 * logging the start and end through TxLogger under "workflow".
 */
package com.cydevia.alm.tracker.internal.workflow;

import com.cydevia.alm.tracker.workflow.IArguments;
import com.cydevia.alm.tracker.workflow.ICallContext;
import com.cydevia.alm.tracker.workflow.IFunction;
import com.cydevia.platform.internal.TxLogger;

import org.jetbrains.annotations.NotNull;

public class ActionFunction {

    @NotNull
    private final IFunction function;

    @NotNull
    private final IArguments arguments;

    ActionFunction(@NotNull IFunction function, @NotNull IArguments arguments) {
        this.function = function;
        this.arguments = arguments;
    }

    void execute(@NotNull ICallContext context) {
        String name = TxLogger.contributionName(function, IFunction.class);
        try {
            TxLogger.began("workflow", name);
            function.execute(context, arguments);
        } finally {
            // In finally so that the log entries stay paired when the function throws.
            TxLogger.ended("workflow", name);
        }
    }
}
