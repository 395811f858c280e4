/*
 * Workflow condition for any workflow object that checks whether the field named in the arguments
 * is empty, using the validator's emptiness test. The negate argument flips the check so that an
 * empty field is required. Failure messages name the field by its label.
 */
package com.cydevia.alm.tracker.spi.workflow.conditions;

import com.cydevia.alm.tracker.model.IWorkflowObject;
import com.cydevia.alm.tracker.spi.workflow.validators.FieldNotCleanValidator;
import com.cydevia.alm.tracker.workflow.IArguments;
import com.cydevia.alm.tracker.workflow.ICallContext;
import com.cydevia.platform.i18n.Localization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FieldNonEmptyCondition extends AbstractWorkflowCondition<IWorkflowObject> {

    public static final String NEGATE = "negate";

    @Override
    @Nullable
    public String passesConditionWithFailureMessage(@NotNull ICallContext<IWorkflowObject> context, @NotNull IArguments arguments) {
        IWorkflowObject target = context.getTarget();

        String fieldName = arguments.getFieldName();
        Object value = target.getValue(fieldName);
        boolean isEmpty = FieldNotCleanValidator.isEmptyValue(value);
        boolean negate = arguments.getAsBoolean(NEGATE, false);

        // A null field name skips the label lookup and passes null into the message arguments.
        String fieldLabel = (fieldName == null) ? null : target.getFieldLabel(fieldName);

        // With negate, an empty value passes and a filled one fails with the nonEmpty message.
        if (negate) {
            return isEmpty ? null : Localization.getString("workflow.condition.fieldNonEmpty.failed.nonEmpty", new String[]{fieldLabel});
        }
        // else pass the condition only if value was not empty/null_value
        return isEmpty ? Localization.getString("workflow.condition.fieldNonEmpty.failed.empty", new String[]{fieldLabel}) : null;
    }

} // end FieldNonEmptyCondition
