/*
 * Placeholder condition that never passes and always reports the same localized failure message.
 * ContributionsManager.isNotRecognizedCondition detects a contribution of this class by an
 * instanceof check on a fresh instance.
 */
package com.cydevia.alm.tracker.internal.workflow;

import com.cydevia.alm.tracker.model.IWorkflowObject;
import com.cydevia.alm.tracker.spi.workflow.conditions.AbstractWorkflowCondition;
import com.cydevia.alm.tracker.workflow.IArguments;
import com.cydevia.alm.tracker.workflow.ICallContext;
import com.cydevia.platform.i18n.Localization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extends AbstractWorkflowCondition and overrides only the failure-message method, whose non-null
 * result marks the condition as failed.
 */
public class NotRecognizedCondition extends AbstractWorkflowCondition<IWorkflowObject> {

    @Override
    @Nullable
    public String passesConditionWithFailureMessage(@NotNull ICallContext<IWorkflowObject> context,
            @NotNull IArguments arguments) {
        return Localization.getString("workflow.condition.notRecognizedCondition.failed");
    }

}
