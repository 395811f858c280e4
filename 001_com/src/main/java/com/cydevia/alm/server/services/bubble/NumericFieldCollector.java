/*
 * Finds fields whose type maps to a numeric input validation and builds numeric field descriptors
 * for them. Both collect overloads ask getValidation for the field, by id or as a custom field,
 * and collect it exactly when a validation comes back. The descriptors get that same validation,
 * so what is collected and what the descriptor validates stay in step. The hardcoded
 * "attachments.length" id is treated as LONG. It is also added to the predefined fields of work
 * item and test run prototypes.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.alm.shared.tracker.query.impl.text.InputValidation;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IType;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NumericFieldCollector extends FieldCollector {

    public NumericFieldCollector(BubbleQueryContext context, IPrototype prototype) {
        super(context, prototype);
    }

    /**
     * Any type that is not an IPrimitiveType gives null. For a primitive type, InputValidation's
     * lookup by type name decides the result.
     */
    @Nullable
    protected InputValidation getValidation(@SuppressWarnings("null") @NotNull IType keyType) {
        if (keyType instanceof IPrimitiveType) {
            IPrimitiveType primitiveType = (IPrimitiveType) keyType;
            String typeName = primitiveType.getTypeName();
            return InputValidation.getValidation(typeName);
        }
        return null;
    }

    @Nullable
    private InputValidation getValidation(String id) {
        // This check comes before the prototype lookup, so this hardcoded id gets LONG whatever
        // getKeyType would return for it.
        if ("attachments.length".equals(id)) { //NOSONAR
            return InputValidation.LONG;
        }
        return getValidation(prototype.getKeyType(id));
    }

    @Nullable
    private InputValidation getValidation(ICustomField customField) {
        return getValidation(customField.getType());
    }

    @Override
    protected boolean collect(@SuppressWarnings("null") @NotNull ICustomField customField) {
        // A non-null validation is the only thing that makes a custom field count as numeric.
        if (getValidation(customField) != null) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean collect(@SuppressWarnings("null") @NotNull String fieldId) {
        // The same rule for plain field ids, which includes "attachments.length" through its LONG
        // shortcut.
        if (getValidation(fieldId) != null) {
            return true;
        }
        return false;
    }

    @NotNull
    @Override
    protected FieldDescriptor createDescriptor(@SuppressWarnings("null") @NotNull String id) {
        // Any/none support is always on for numeric descriptors made here.
        GenericFieldDescriptor descriptor = new NumericFieldDescriptor(true);
        descriptor.setValidation(getValidation(id));
        return descriptor;
    }

    @Override
    @NotNull
    protected FieldDescriptor createDescriptor(@SuppressWarnings("null") @NotNull CustomField customField) {
        GenericFieldDescriptor descriptor = new NumericFieldDescriptor(true);
        // The validation is looked up from the wrapped custom field, the same way collect tested
        // it.
        descriptor.setValidation(getValidation(customField.field));
        return descriptor;
    }

    @Override
    protected void collectAllPredefinedFields(List<FieldDescriptor> result) {
        // The superclass's predefined fields come first, and the attachment count is appended
        // after them.
        super.collectAllPredefinedFields(result);

        // Only work item and test run prototypes get the attachment-count field.
        if (isWorkItemPrototype() || isTestRunPrototype()) {
            result.add(createDescriptorForHardcodedFieldId("attachments.length"));
        }
    }
}
