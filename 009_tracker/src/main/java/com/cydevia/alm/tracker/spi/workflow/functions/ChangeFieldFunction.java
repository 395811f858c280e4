/*
 * Sets a date field on the target to the current time. current.date is the only value type
 * accepted and is also the default. Any other type, or a field that is neither a date nor a
 * date-only field, goes to handleInvalidArgument, which throws.
 */
package com.cydevia.alm.tracker.spi.workflow.functions;

import com.cydevia.alm.tracker.internal.TypeHelper;
import com.cydevia.alm.tracker.model.IWorkflowObject;
import com.cydevia.alm.tracker.workflow.IArguments;
import com.cydevia.alm.tracker.workflow.ICallContext;
import com.cydevia.subterra.base.data.model.IType;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

@Deprecated
public class ChangeFieldFunction extends AbstractWorkflowFunction<IWorkflowObject> {

  public static final String FIELD_VALUE_TYPE = "field.value.type";
  public static final String VALUE_CURRENT_DATE = "current.date";

  @Override
  String getId() {
    return "ChangeField";
  }

  @Override
  public void execute(@NotNull ICallContext<IWorkflowObject> context, @NotNull IArguments arguments) {
    String fieldId = arguments.getFieldName();

    // Defaulting to current.date means omitting field.value.type still stamps the current date.
    String valueType = arguments.getAsString(FIELD_VALUE_TYPE, VALUE_CURRENT_DATE);

    if (VALUE_CURRENT_DATE.equals(valueType)) {
      IWorkflowObject target = context.getTarget();
      IType fieldType = target.getFieldType(fieldId);
      // Date and date-only types are both accepted; for any other type the throw happens before
      // setValue, so the field is left unchanged.
      if (!TypeHelper.isDate(fieldType) && !TypeHelper.isDateOnly(fieldType)) {
        handleInvalidArgument(arguments.getFieldArgumentName(), fieldId);
      }
      // The timestamp is taken when the function runs and is passed as a full Date for date-only
      // fields as well.
      target.setValue(fieldId, new Date());
    } else {
      handleInvalidArgument(FIELD_VALUE_TYPE, valueType);
    }
  }
}
