/*
 * Fails when any configured field is empty, by running a FieldNonEmptyCondition once for each
 * field name with a one-entry argument map. Each empty field adds one localized line, and the
 * lines are joined with newlines. Null is returned when every field passes, which includes an
 * empty field set.
 */
package com.cydevia.alm.tracker.spi.workflow.conditions;

import com.cydevia.alm.tracker.internal.workflow.Arguments;
import com.cydevia.alm.tracker.model.IWorkflowObject;
import com.cydevia.alm.tracker.workflow.IArguments;
import com.cydevia.alm.tracker.workflow.ICallContext;
import com.cydevia.platform.i18n.Localization;

import java.util.HashMap;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RequiredFieldsCondition extends AbstractWorkflowCondition<IWorkflowObject> {

  @NotNull
  private final Set<String> fieldNames;

  public RequiredFieldsCondition(@NotNull Set<String> fieldNames) {
    this.fieldNames = fieldNames;
  }

  @Override
  @Nullable
  public String passesConditionWithFailureMessage(@NotNull ICallContext<IWorkflowObject> context, @NotNull IArguments arguments) {
    FieldNonEmptyCondition condition = new FieldNonEmptyCondition();

    // One map is reused for every field; the "field.name" entry is overwritten each time, so each
    // check sees only the current field.
    HashMap<String, String> map = new HashMap<>();

    String result = "";
    for (String fieldName : fieldNames) {
      map.put("field.name", fieldName);

      Arguments args = new Arguments(map);
      if (!condition.passesCondition(context, args)) {
        // Newlines go only between messages: empty fields a and b give "msgA\nmsgB", with no
        // leading or trailing newline.
        if (!result.isEmpty()) {
          result += "\n";
        }
        result += Localization.getString("workflow.condition.requiredFields.failed", new String[]{ fieldName });
      }
    }
    return result.isEmpty() ? null : result;
  }
}
