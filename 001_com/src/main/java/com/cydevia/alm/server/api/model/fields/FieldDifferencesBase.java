/*
 * Holds the two fields being compared and returns them unchanged; subclasses decide emptiness and
 * how each side renders.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldDifferences;

import org.jetbrains.annotations.NotNull;

public abstract class FieldDifferencesBase<T extends Field> implements FieldDifferences {

    @NotNull
    protected final T leftField;
    @NotNull
    protected final T rightField;

    public FieldDifferencesBase(
            @NotNull T leftField,
            @NotNull T rightField) {
        this.leftField = leftField;
        this.rightField = rightField;
    }

    /**
     * Marked final, so subclasses cannot change which field is reported; the result is typed only
     * as Field.
     */
    @NotNull
    @Override
    final public Field leftField() {
        return leftField;
    }

    @NotNull
    @Override
    final public Field rightField() {
        return rightField;
    }

}
