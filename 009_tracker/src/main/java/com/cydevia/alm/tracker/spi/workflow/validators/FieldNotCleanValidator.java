/*
 * Workflow validator that fails when the configured field of the target object holds no meaningful
 * value. On failure it returns a localized message naming the field, the object's prototype label
 * and its id. The public static emptiness test can also be used on its own for any value.
 */
package com.cydevia.alm.tracker.spi.workflow.validators;

import com.cydevia.alm.tracker.model.IWorkflowObject;
import com.cydevia.alm.tracker.workflow.IArguments;
import com.cydevia.alm.tracker.workflow.ICallContext;
import com.cydevia.alm.tracker.workflow.IValidator;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.platform.i18n.Localization;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FieldNotCleanValidator implements IValidator<IWorkflowObject> {
    @NotNull
    public static final String NAME = "FieldNotClean";

    @Override
    public String validate(@NotNull final ICallContext<IWorkflowObject> context, @NotNull final IArguments arguments) {
        final String fieldName = arguments.getFieldName();
        // The comments and plannedIn fields are exempt, so for them this validator always passes.
        if ("comments".equals(fieldName) || "plannedIn".equals(fieldName)) {
            // comments and plannedIn are not checked
        } else {
            final IWorkflowObject workflowObject = context.getTarget();
            final Object value = workflowObject.getValue(fieldName);
            if (isEmptyValue(value)) {
                // The message arguments are positional: field name, type label, then object id.
                return Localization.getString("core.workflow.message.requiredFieldMissing", new String[]{fieldName, workflowObject.getPrototype().getLabel(), workflowObject.getId()});
            }
        }
        return null;
    }


    /**
     * Null, an empty collection, a whitespace-only string, Boolean false and Text with blank
     * content count as empty; any other type, such as an Integer 0, is never empty.
     */
    public static boolean isEmptyValue(@Nullable final Object value) {
        if (value == null) {
            return true;
        } else if (value instanceof Collection<?>) {
            return ((Collection<?>) value).isEmpty();
        } else if (value instanceof String) {
            if (((String) value).trim().length() == 0) {
                return true;
            }
        } else if (value instanceof Boolean) {
            // So a Boolean field passes only when it is true.
            if (!(Boolean) value) {
                return true;
            }
        } else if (value instanceof Text) {
            final Text text = (Text) value;
            // HTML text is checked with HTMLHelper.isBlankHtml instead of trimming, because markup
            // alone makes the raw string non-empty.
            if ("text/html".equals(text.getType())) {
                return HTMLHelper.isBlankHtml(text.getContent());
            } else {
                return text.getContent().trim().isEmpty();
            }
        }
        return false;
    }
}
