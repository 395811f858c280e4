/*
 * Decides whether two reference fields point to the same object by comparing
 * getReferenceToCurrent() of the objects they return. It reports a match only when the right field
 * is a ProxyObjectReferenceField and both sides return an object with equal references; every
 * other case gives false.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.UpdatableObjectReferenceField;

import org.jetbrains.annotations.NotNull;

public class ObjectReferenceFieldComparator {

    @NotNull
    private final UpdatableObjectReferenceField leftField;
    @NotNull
    private final Field rightField;

    public ObjectReferenceFieldComparator(@NotNull UpdatableObjectReferenceField leftField, @NotNull Field rightField) {
        this.leftField = leftField;
        this.rightField = rightField;
    }

    public boolean haveSameValue() {
        if (rightField instanceof ProxyObjectReferenceField) {
            // The cast expects the left field's value to be a ModelObject.
            ModelObject thisObject = (ModelObject) leftField.get();
            ModelObject otherObject = ((ProxyObjectReferenceField) rightField).get();
            // A missing object on either side counts as different, so two empty references also
            // give false.
            if ((thisObject == null) || (otherObject == null) || !thisObject.getReferenceToCurrent().equals(otherObject.getReferenceToCurrent())) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }
}
