/*
 * Placeholder workflow function whose execution always fails with a user-friendly runtime error.
 * ContributionsManager.isNotRecognizedFunction recognizes it by an instanceof check.
 */
package com.cydevia.alm.tracker.internal.workflow;

import com.cydevia.alm.tracker.model.IWorkflowObject;
import com.cydevia.alm.tracker.workflow.IArguments;
import com.cydevia.alm.tracker.workflow.ICallContext;
import com.cydevia.alm.tracker.workflow.IFunction;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.platform.i18n.Localization;

import org.jetbrains.annotations.NotNull;

public class NotRecognizedFunction implements IFunction<IWorkflowObject> {

    /**
     * The message takes the action id and the "class.name" argument, which
     * ContributionsCreator.createArguments sets to the configured operation name.
     */
    @Override
    public void execute(@NotNull ICallContext<IWorkflowObject> context, @NotNull IArguments arguments) {
        throw new UserFriendlyRuntimeException(Localization.getString("core.workflow.message.notRecognizedFunction", new String[] {
                context.getActionId(), arguments.getAsString("class.name") }));
    }

}
