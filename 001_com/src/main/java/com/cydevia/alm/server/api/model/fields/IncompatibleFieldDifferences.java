/*
 * Compares two fields without looking at their values. They count as different unless both are
 * empty, and each side renders with its own field's renderer.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.Field;

import org.jetbrains.annotations.NotNull;

public class IncompatibleFieldDifferences extends FieldDifferencesBase {

    public IncompatibleFieldDifferences(@NotNull Field leftField, @NotNull Field rightField) {
        super(leftField, rightField);
    }

    @Override
    public boolean isEmpty() {
        // For example, one empty field and one filled field give false, so both sides are shown.
        if (leftField.is().empty() && rightField.is().empty()) {
            return true;
        }
        return false;
    }

    @NotNull
    @Override
    public Renderer renderLeft() {
        return leftField.render();
    }

    @NotNull
    @Override
    public Renderer renderRight() {
        return rightField.render();
    }

}
