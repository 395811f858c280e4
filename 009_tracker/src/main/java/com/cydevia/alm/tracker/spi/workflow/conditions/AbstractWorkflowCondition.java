package com.cydevia.alm.tracker.spi.workflow.conditions;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.model.IWorkflowObject;
import com.cydevia.alm.tracker.workflow.IArguments;
import com.cydevia.alm.tracker.workflow.ICallContext;
import com.cydevia.alm.tracker.workflow.IWorkflowCondition;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base for workflow conditions where a null failure message means the condition passes.
 */
public abstract class AbstractWorkflowCondition<T extends IWorkflowObject> implements IWorkflowCondition<T> {

    /**
     * The boolean form is derived from the message form, so subclasses need only implement
     * passesConditionWithFailureMessage.
     */
    @Override
    @Deprecated
    public boolean passesCondition(@NotNull ICallContext<T> context, @NotNull IArguments arguments) {
        String message = passesConditionWithFailureMessage(context, arguments);
        return message == null;
    }

    /**
     * Returns user's label for given {@code user}. It returns the same {@link IUser#getLabel()} unless the user is unresolvable.
     * Then the {@link IUser#getId()} is returned.
     */
    @NotNull
    protected String getUserLabel(@Nullable IUser user) {
        String userLabel = "";
        if (user != null) {
            userLabel = user.isUnresolvable() ? user.getId() : user.getLabel();
        }
        return userLabel;
    }
}
