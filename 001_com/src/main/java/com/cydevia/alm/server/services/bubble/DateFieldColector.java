/*
 * Picks out date fields for bubbles. A standard field is kept when its key type is a primitive
 * type named java.util.Date or DateOnly, and a custom field when its own type passes the same
 * test. Every kept field gets a new DateFieldDescriptor. The base class's predefined fields are
 * followed by hard-coded date fields for work-item and test-run prototypes.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IType;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class DateFieldColector extends FieldCollector {

    public DateFieldColector(@NotNull BubbleQueryContext context, @NotNull IPrototype prototype) {
        super(context, prototype);
    }

    @Override
    protected boolean collect(@NotNull String fieldId) {
        // The key type is looked up by field id on the prototype.
        IType keyType = prototype.getKeyType(fieldId);
        return isValidType(keyType);
    }
    
    protected boolean isValidType(@NotNull IType keyType) {
        // A null or non-primitive type fails the instanceof check and is rejected.
        if (keyType instanceof IPrimitiveType) {
            IPrimitiveType primitiveType = ((IPrimitiveType) keyType);
            // The type name must equal the fully qualified class name exactly, so a subclass such
            // as java.sql.Timestamp is not accepted.
            String typeName = primitiveType.getTypeName();
            // only date and date-only types are accepted
            if (typeName.equals(Date.class.getName()) 
                    || typeName.equals(DateOnly.class.getName())) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    protected boolean collect(@NotNull ICustomField customField) {
        return isValidType(customField.getType());
    }

    @Override
    @NotNull
    protected FieldDescriptor createDescriptor(@NotNull String id) {
        return new DateFieldDescriptor();
    }

    @Override
    @NotNull
    protected FieldDescriptor createDescriptor(@NotNull FieldCollector.CustomField customField) {
        return new DateFieldDescriptor();
    }
    
    @Override
    protected void collectAllPredefinedFields(List<FieldDescriptor> result) {
        // The base predefined fields come first. Work items then add "workRecords.date" and
        // "attachments.updated", test runs add only "attachments.updated", and other prototypes
        // add nothing.
        super.collectAllPredefinedFields(result);
        if (isWorkItemPrototype()) {
            result.add(createDescriptorForHardcodedFieldId("workRecords.date")); //NON-NLS-1$
            result.add(createDescriptorForHardcodedFieldId("attachments.updated")); //NON-NLS-1$
        } else if (isTestRunPrototype()) {
            result.add(createDescriptorForHardcodedFieldId("attachments.updated")); //NON-NLS-1$
        }
    }

}
