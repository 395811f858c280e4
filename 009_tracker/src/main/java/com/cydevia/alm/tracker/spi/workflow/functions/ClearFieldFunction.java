/*
 * Empties the field named by the field argument on the target object: null values are left as they
 * are, collection values are emptied in place, and any other value is set to null.
 */
package com.cydevia.alm.tracker.spi.workflow.functions;

import com.cydevia.alm.tracker.model.IWorkflowObject;
import com.cydevia.alm.tracker.workflow.IArguments;
import com.cydevia.alm.tracker.workflow.ICallContext;
import com.cydevia.alm.tracker.workflow.IFunction;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class ClearFieldFunction implements IFunction<IWorkflowObject> {

  @NotNull
  public static final String NAME = "ClearField";

  @Override
  public void execute(@NotNull ICallContext<IWorkflowObject> context, @NotNull IArguments arguments) {
    String field = arguments.getFieldName();
    IWorkflowObject item = context.getTarget();
    Object value = item.getValue(field);
    // An already null field needs no change. Collection values are emptied with clear() without
    // calling setValue, and any other value is replaced with null.
    if (value == null) {
      return;
    } else if(value instanceof Collection<?>) {
      ((Collection<?>)value).clear();
    } else {
      item.setValue(field, null);
    }
  }
}
