/*
 * Binds a named workflow condition to its arguments and evaluates it against a call context,
 * yielding null on pass or a failure message. Conditions implementing IWorkflowCondition supply
 * their own message. A plain ICondition yields only a boolean, so a failure is turned into a
 * localized default message derived from the name. Each evaluation is bracketed by TxLogger began
 * and ended calls under "workflow".
 */
package com.cydevia.alm.tracker.internal.workflow;

import com.cydevia.alm.tracker.workflow.IArguments;
import com.cydevia.alm.tracker.workflow.ICallContext;
import com.cydevia.alm.tracker.workflow.ICondition;
import com.cydevia.alm.tracker.workflow.IWorkflowCondition;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.internal.TxLogger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActionCondition {

    @NotNull
    private final String name;

    @NotNull
    private final ICondition condition;

    @NotNull
    private final IArguments arguments;

    ActionCondition(@NotNull String name, @NotNull ICondition condition, @NotNull IArguments arguments) {
        this.name = name;
        this.condition = condition;
        this.arguments = arguments;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @Nullable
    String passesCondition(@NotNull ICallContext context) {
        if (condition instanceof IWorkflowCondition) {
            String name = TxLogger.contributionName(condition, IWorkflowCondition.class);
            try {
                TxLogger.began("workflow", name);
                // The condition's own result is returned unchanged, without falling back to the
                // default message.
                return ((IWorkflowCondition) condition).passesConditionWithFailureMessage(context, arguments);
            } finally {
                // Placed in finally so that every began is matched by an ended even when the
                // condition throws.
                TxLogger.ended("workflow", name);
            }
        } else {
            String name = TxLogger.contributionName(condition, ICondition.class);
            try {
                TxLogger.began("workflow", name);
                if (!condition.passesCondition(context, arguments)) {
                    return getDefaultMessage();
                }
                return null;
            } finally {
                TxLogger.ended("workflow", name);
            }
        }
    }

    @NotNull
    String getDefaultMessage() {
        // For name "a.b.myCond", a dedicated key "workflow.condition.failed.a.b.myCond" wins if it
        // exists; otherwise the text after the last dot, "myCond", is inserted into the generic
        // "workflow.condition.failed" message.
        String message = name;
        if (Localization.keyExists("workflow.condition.failed." + message)) {
            message = Localization.getString("workflow.condition.failed." + message);
        } else {
            if (message.contains(".")) {
                message = message.substring(message.lastIndexOf(".") + 1);
            }
            message = Localization.getString("workflow.condition.failed", new String[]{message});
        }
        return message;
    }
}
