/*
 * Picks the fields of a prototype that get a boolean bubble. Standard fields qualify when their
 * key type is the primitive java.lang.Boolean, and custom fields when their type is. The
 * attachments field also qualifies on work item or test run prototypes. Each selected field gets a
 * BooleanFieldDescriptor, and createAndInitDescriptor adjusts two ids after the parent's set-up.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IType;

import org.jetbrains.annotations.NotNull;

public final class BooleanFieldCollector extends FieldCollector {

    public BooleanFieldCollector(BubbleQueryContext context, IPrototype prototype) {
        super(context, prototype);
    }

    @Override
    protected boolean collect(@NotNull String fieldId) {
        // attachments is accepted for work items and test runs without checking its key type.
        if ("attachments".equals(fieldId) && (isWorkItemPrototype() || isTestRunPrototype())) {
            return true;
        }
        return isValidType(prototype.getKeyType(fieldId));
    }

    @Override
    protected boolean collect(@NotNull ICustomField customField) {
        return isValidType(customField.getType());
    }

    protected boolean isValidType(@NotNull IType keyType) {
        // Only primitive types whose type name equals java.lang.Boolean qualify; any other kind of
        // type returns false.
        if (keyType instanceof IPrimitiveType) {
            IPrimitiveType primitiveType = (IPrimitiveType)keyType;
            String typeName = primitiveType.getTypeName();
            return typeName.equals(Boolean.class.getName());
        }
        return false;
    }

    @Override
    @NotNull
    protected FieldDescriptor createDescriptor(@NotNull String id) {
        return new BooleanFieldDescriptor();
    }

    @Override
    protected FieldDescriptor createAndInitDescriptor(String id) {
        FieldDescriptor descriptor = super.createAndInitDescriptor(id);
        // autoSuspect is queried under the id suspect, so the field id is replaced after the
        // parent has initialised the descriptor.
        if ("autoSuspect".equals(id)) {
            descriptor.setFieldId("suspect");
        }
        if ("attachments".equals(id)) {
            // attachments takes its label from the key
            // bubblePanel.booleanBubble.Field.attachments.label instead of the default one.
            descriptor.setFieldLabel(localization().getString("bubblePanel.booleanBubble.Field." + id + ".label"));
        }
        return descriptor;
    }

    @Override
    @NotNull
    protected FieldDescriptor createDescriptor(@NotNull CustomField customField) {
        return new BooleanFieldDescriptor();
    }
}
